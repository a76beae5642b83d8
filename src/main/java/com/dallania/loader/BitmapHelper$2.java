package com.dallania.loader;

import android.graphics.Bitmap;

import com.dallania.config.UrlBuilder;

import java.io.File;

/**
 * Relays loader events for one bitmap download to a BitmapCallback. On error, completion or
 * failure it deletes the cache file for this URL and key, so a partial file is never read back.
 */
public final class BitmapHelper$2 implements LoadListener {

    public BitmapHelper$2(final BitmapHelper owner,
                  final UrlBuilder url,
                  final String key,
                  final BitmapCallback callback,
                  final Object tag) {
        this.owner = owner;
        this.url = url;
        this.key = key;
        this.callback = callback;
        this.tag = tag;
    }

    final BitmapHelper owner;
    final UrlBuilder url;
    final String key;
    final BitmapCallback callback;
    final Object tag;

    @Override
    public final void onStarted(LoadRequest request) {
    }

    @Override
    public final void onError(LoadRequest request) {
        // Unlike onFailed, this does not notify the callback.
        File directCache = FileCache.getCacheFile(request.getContext(), url.uri, key);
        directCache.delete();
    }

    @Override
    public final void onProgress(LoadRequest request) {
        // The two progress values are forwarded to onSizeKnown in the same order.
        int[] size = request.getProgress();
        callback.onSizeKnown(size[0], size[1]);
    }

    @Override
    public final void onCompleted(LoadRequest request) {
        // A bitmap reaches the callback only through onBitmapLoaded; completion itself reports
        // null.
        File directCache = FileCache.getCacheFile(request.getContext(), url.uri, key);
        directCache.delete();
        callback.onBitmapReady(null);
    }

    @Override
    public final void onFailed(LoadRequest request) {
        File directCache = FileCache.getCacheFile(request.getContext(), url.uri, key);
        directCache.delete();
        callback.onBitmapReady(null);
    }

    @Override
    public final void onBitmapLoaded(LoadRequest request) {
        Bitmap image = request.bitmap;
        callback.onBitmapReady(image);
    }
}
