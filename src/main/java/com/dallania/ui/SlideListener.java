/*
 * Callback for when a SlideView has shown its decoded slide image.
 */
package com.dallania.ui;

public interface SlideListener {
	void onSlideLoaded(SlideView slide);
}
