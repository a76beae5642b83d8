/*
 * Activity callbacks the web bridge uses to navigate, close and show purchases.
 */
package com.dallania.ui;

import com.dallania.config.GroupConfig;

public interface WebWindowListener {
	public void openUrl(String url);

	public void closeWindow();

	public void hideLoading();

	public void showPurchase(GroupConfig config);
}
