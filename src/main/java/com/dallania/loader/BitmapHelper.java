/*
 * Loads images for display through the file cache it inherits. loadBitmap decodes an existing
 * non-empty cache file on a DecodeTask, or else queues a bitmap download whose LoaderHandler wraps
 * a DownloadRelay. The relay forwards progress and the loaded bitmap to the BitmapCallback, and
 * deletes the cache file when the request ends without one. Decoding is two-pass: read only the
 * bounds, pick a sample size with calculateSampleSize, then decode the pixels at that size.
 */
package com.dallania.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dallania.config.GroupConfig;
import com.dallania.config.UrlBuilder;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class BitmapHelper extends FileCache {

    /**
     * Cache-file name prefixes for each kind of image; the sound and eposter keys reuse
     * FileCache's prefixes, so both classes name those files the same way.
     */
    public static String speakerKey = "spkr";
    public static String eventKey = "event";
    public static String groupKey = "grp";
    public static String slideKey = "slide";
    public static String thumbKey = "thumb";
    public static String soundKey = FileCache.slideSoundPrefix;
    public static String eposterKey = FileCache.eposterPrefix;

    public BitmapHelper() {
    }

    /**
     * Makes sure the cache folder exists before files under key are downloaded into it.
     */
    public static void initCache(final Context context, final String key) {
        getCacheDirectory(context);
    }

    /**
     * A cached file is decoded in the background; otherwise the image is downloaded into the cache
     * file and decoded from there. Either way the callback gets it sampled down to about
     * width x height.
     */
    public final void loadBitmap(final Context context, final GroupConfig config, final String key,
                                 final UrlBuilder url, final BitmapCallback callback, final Object tag,
                                 final int width, final int height) {
        if (isCached(context, key, url)) {
            // Decoding runs off the calling thread, and the result reaches the callback from
            // onPostExecute.
            new DecodeTask(this, width, height, callback, tag).execute(new File[]{getCacheFile(context, url.uri, key)});
            return;
        }
        LoadRequest request = new LoadRequest(context, config, url,
                new LoaderHandler(new DownloadRelay(this, url, key, callback, tag)));
        request.cacheKey = key;
        request.type = LoadRequest.TYPE_BITMAP;
        // The request targets the same cache file that isCached checked for this key and URL, and
        // maxWidth and maxHeight are the bounds BitmapStreamHandler samples against.
        request.targetFile = getCacheFile(context, url.uri, key);
        request.maxWidth = width;
        request.maxHeight = height;
        RequestQueue.getInstance().enqueue(request);
    }

    /**
     * Compares only one side, the width, or the height when the image is landscape, and returns
     * the rounded ratio of actual to requested size, or 1 when the image fits both bounds. For
     * example 2000x1000 at 400x300 compares heights, 1000/300 = 3.33, giving 3; 1200x1600 at
     * 400x300 compares widths, 1200/400 = 3. An 800x100 image at 400x300 rounds 100/300 to 0,
     * which BitmapFactory treats like 1. A requested side of 0 makes the float division infinite,
     * and Math.round then returns Integer.MAX_VALUE.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int sampleSize = 1;

        int compareSize = reqWidth;
        int compareWith = options.outWidth;

        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                compareSize = reqHeight;
                compareWith =  options.outHeight;
            }
            sampleSize = Math.round((float)compareWith / (float)compareSize);
        }

        return sampleSize;
    }

    /**
     * Opens the file twice because the bounds-only pass reads through the first stream; if the
     * file cannot be opened, the exception is only printed.
     */
    public static Bitmap decodeSampledBitmap(File src, int reqWidth, int reqHeight) {
        FileInputStream src1 = null;
        try {
            src1 = new FileInputStream(src);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(src1, null, options);
        close(src1);

        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        FileInputStream src2 = null;
        try {
            src2 = new FileInputStream(src);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = BitmapFactory.decodeStream(src2, null, options);
        close(src2);
        return bitmap;
    }

    /**
     * Closes quietly: null is skipped and IOException ignored, so cleanup never throws.
     */
    static void close(Closeable stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Runs decodeSampledBitmap on AsyncTask's background thread and hands the result to the
     * callback on the UI thread; the File arrives as the single execute argument.
     */
    static final class DecodeTask extends AsyncTask{

        final BitmapHelper owner;
        final int reqWidth, reqHeight;
        final BitmapCallback callback;
        final Object tag;

        DecodeTask(BitmapHelper owner, int width, int height, BitmapCallback callback, Object tag) {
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
            callback.onBitmapReady((Bitmap) result);
        }
    }

    /**
     * Turns one request's LoadListener events into BitmapCallback calls; url and key locate the
     * same cache file that loadBitmap targeted.
     */
    static final class DownloadRelay implements LoadListener {

        DownloadRelay(final BitmapHelper owner,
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
            // An error removes the cache file but does not call the callback, so the caller is not
            // told of this event.
            File directCache = FileCache.getCacheFile(request.getContext(), url.uri, key);
            directCache.delete();
        }

        @Override
        public final void onProgress(LoadRequest request) {
            // Passes the two entries of getProgress to onSizeKnown in order.
            int[] size = request.getProgress();
            callback.onSizeKnown(size[0], size[1]);
        }

        @Override
        public final void onCompleted(LoadRequest request) {
            // Deletes the cache file and reports null, so an image reaches the caller only through
            // onBitmapLoaded, and the next loadBitmap for this key and URL downloads again.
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
            callback.onBitmapReady(request.bitmap);
        }
    }
}
