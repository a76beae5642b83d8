/*
 * Maps a key and URL to a file in an app cache folder and serves data from that file, downloading
 * it first when needed. Files are named key, "_", then the URL string's hash code, so deleteCached
 * can remove a whole key by prefix. download reads a non-empty cached file synchronously through
 * the StreamCallback; otherwise it queues a bytes request whose target is that file and relays
 * progress, data or null to the callback.
 */
package com.dallania.loader;

import android.content.Context;
import android.os.Environment;

import com.dallania.config.GroupConfig;
import com.dallania.config.UrlBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class FileCache {

    public static String slideSoundPrefix = "slide_snd";
    public static String eposterPrefix = "eposter";

    public FileCache() {}

    /**
     * Uses the external app cache when external storage is mounted, otherwise the internal one,
     * and makes talksonthego/cache beneath it; mkdir results are ignored. A null context gives
     * null.
     */
    static File getCacheDirectory(final Context context) {
        // try on SD card
        if (context == null) return null;
        String state = Environment.getExternalStorageState();
        File cacheDir;
        if (Environment.MEDIA_MOUNTED.equals(state))
            cacheDir = context.getExternalCacheDir();
        else
            cacheDir = context.getCacheDir();
        String cachePath = cacheDir.getAbsolutePath();
        File appCache = new File(cachePath, "talksonthego");
        if (!appCache.isDirectory()) {
            appCache.mkdir();
        }
        File mediaCache = new File(appCache, "cache");
        if (!mediaCache.isDirectory()) {
            mediaCache.mkdir();
        }
        return mediaCache;
    }

    public static File getCacheFile(final Context context, final URI url, final String key) {
        if (url == null) return null;
        File cacheDir = getCacheDirectory(context);
        if (cacheDir == null) return null;
        // For key "thumb" and a URL whose string hash is 123456, the file is "thumb_123456"; a
        // negative hash keeps its minus sign.
        String cacheKey = key + "_" + String.valueOf(url.toString().hashCode());
        File cacheFile = new File(cacheDir, cacheKey);
        return cacheFile;
    }

    /**
     * An empty file counts as not cached, so a zero-length leftover leads to a new download.
     */
    public static Boolean isCached(final Context context, final String key, final UrlBuilder url) {
        final File src = getCacheFile(context, url.uri, key);
        if (src == null)
            return false;
        if (!src.exists())
            return false;
        return src.length() != 0;
    }

    /**
     * Returns true only after the callback has consumed the stream on this thread, and false when
     * there is no usable file, so download falls through to the network. An IOException from close
     * is printed and still counts as true.
     */
    private static Boolean readCached(final Context context,
                                      final URI uri,
                                      final String key,
                                      final StreamCallback callback) {
        File cachedFile = getCacheFile(context, uri, key);
        if (cachedFile == null) return false;
        if (!cachedFile.exists()) return false;
        if (cachedFile.length() == 0) return false;

        try {
            InputStream cachedStream = new FileInputStream(cachedFile);
            callback.onStream(cachedStream);
            cachedStream.close();
        } catch (FileNotFoundException fse) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Matches by name prefix, so key "slide" also removes files of the "slide_snd" prefix, whose
     * names begin with "slide_".
     */
    public static void deleteCached(final Context context, final String key) {
        File dir = getCacheDirectory(context);
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith(key + "_"))
                f.delete();
        }
    }

    public final void download(
            final Context context,
            final GroupConfig config,
            final String key,
            final UrlBuilder url,
            final StreamCallback callback,
            final Object tag) {
        if (url == null) return;
        // A cache hit was already delivered inside readCached, so nothing is queued.
        if (!readCached(context, url.uri, key, callback)) {
            final RequestQueue loader = RequestQueue.getInstance();
            LoadRequest cached = new LoadRequest(context, config, url, new LoaderHandler(new LoadListener() {
                @Override
                public void onStarted(LoadRequest request) {
                    // Hands the target file's contents to the callback; if the file cannot be
                    // opened, the callback is not called.
                    try {
                        InputStream data = new FileInputStream(request.targetFile);
                        callback.onStream(data);
                        try { data.close(); }
                        catch (IOException e) {}
                    } catch (FileNotFoundException e) {}
                }

                @Override
                public void onError(LoadRequest request) {
                    // An error drops the cache file without notifying the callback.
                    File directCache = getCacheFile(request.getContext(), url.uri, key);
                    directCache.delete();
                }

                @Override
                public void onProgress(LoadRequest request) {
                    int[] size = request.getProgress();
                    callback.onProgress(size[0], size[1]);
                }

                @Override
                public void onCompleted(LoadRequest request) {
                    // Completion and failure both delete the cache file and send null, so data
                    // reaches the callback only through onStarted.
                    File directCache = getCacheFile(request.getContext(), url.uri, key);
                    directCache.delete();
                    callback.onStream(null);
                }

                @Override
                public void onFailed(LoadRequest request) {
                    File directCache = getCacheFile(request.getContext(), url.uri, key);
                    directCache.delete();
                    callback.onStream(null);
                }

                @Override
                public void onBitmapLoaded(LoadRequest request) {
                }
            }));
            cached.cacheKey = key;
            cached.type = LoadRequest.TYPE_BYTES;
            // Uses the same file name that readCached looks up for this key and URL.
            cached.targetFile = getCacheFile(context, url.uri, key);
            loader.enqueue(cached);
        }
    }
}
