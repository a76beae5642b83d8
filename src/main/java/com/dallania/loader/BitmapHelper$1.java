package com.dallania.loader;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;

/**
 * Decodes the first File in params on a background thread. The callback then gets the Bitmap on
 * the main thread.
 */
public final class BitmapHelper$1 extends AsyncTask{

    final BitmapHelper owner;
    final int reqWidth, reqHeight;
    final BitmapCallback callback;
    final Object tag;

    public BitmapHelper$1(BitmapHelper owner, int width, int height, BitmapCallback callback, Object tag) {
        this.owner = owner;
        this.reqWidth = width;
        this.reqHeight = height;
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return BitmapHelper.decodeSampledBitmap(((File[])params)[0], reqWidth, reqHeight);
    }

    @Override
    protected final void onPostExecute(Object result) {

        Bitmap image = (Bitmap)result;

        callback.onBitmapReady(image);
    }
}
