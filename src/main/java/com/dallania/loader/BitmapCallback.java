/*
 * Receives a loaded Bitmap, or null, and two download size values.
 */
package com.dallania.loader;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapReady(Bitmap result);
    void onSizeKnown(int length, int count);
}
