/*
 * Describes and runs one HTTP request. Callers set the public fields and any form parameters, then
 * a RequestQueue calls execute on its worker thread, and each outcome is posted through
 * LoaderHandler to the main thread. execute opens the connection, sends a form body when one was
 * built, and routes the response body through copy. copy counts progress and stops once cancelled
 * is set by RequestQueue.removeCancelled. errorCode, progress, streams and bitmap are written on
 * the worker thread and are read by the listener after the posted message.
 */
package com.dallania.loader;

import android.content.Context;
import android.graphics.Bitmap;

import com.dallania.cache.CacheManager;
import com.dallania.cache.PlistHandler;
import com.dallania.config.GroupConfig;
import com.dallania.config.UrlBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * One request to the group's server, run by a RequestQueue. A GET unless form parameters are
 * added. What happens to the body depends on type: 0 keeps it in streams, TYPE_XML reads it into
 * CacheManager, TYPE_BYTES writes it to targetFile, TYPE_BITMAP decodes it (through targetFile
 * when set) to at most maxWidth x maxHeight.
 */
public final class LoadRequest {

    public static final int ERROR_NO_CONNECTION = -1;

    public static final int TYPE_XML = 1;
    public static final int TYPE_BYTES = 2;
    public static final int TYPE_BITMAP = 3;

    public int type = 0;
    public int reportDepth = 0;
    public String cacheKey;
    public File targetFile;
    public int maxWidth;
    public int maxHeight;
    public Bitmap bitmap;

    public int errorCode = 0;
    public List<InputStream> streams = new ArrayList<>();
    public Object tag;
    public boolean cancelable = true;
    public GroupConfig group;

    final UrlBuilder url;
    final LoaderHandler handler;
    /**
     * Set by RequestQueue on another thread while the worker may be inside copy. volatile makes
     * the change visible to the worker before its next read.
     */
    volatile boolean cancelled = false;
    private final Context context;
    /**
     * Index 0 holds bytes received so far and index 1 the content length. getProgress returns this
     * same array, so the listener sees live values.
     */
    private final int[] progress = new int[2];
    /**
     * Null means the request stays a GET. addFormParam("a","1") and then ("b","x y") give
     * "a=1&b=x+y".
     */
    private String form;

    public LoadRequest(Context context, GroupConfig group, UrlBuilder url, LoaderHandler handler) {
        this.context = context;
        this.group = group;
        this.url = url;
        this.handler = handler;
        // Session cookies are shared with the web views through the default CookieHandler.
        CookieHelper.getInstance(context);
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Bytes received so far and the body's length (-1 when the server did not tell).
     */
    public final int[] getProgress() {
        return progress;
    }

    public final void addFormParam(String name, String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the empty catch is not
            // reached.
            form = (form == null ? "" : form + "&")
                    + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
    }

    public final void deliverBitmap(Bitmap image) {
        bitmap = image;
        handler.send(LoaderHandler.BITMAP, this);
    }

    /**
     * Runs on the queue's thread and raises exactly one of onStarted, onError, onCompleted,
     * onFailed or onBitmapLoaded.
     */
    final void execute() {
        HttpURLConnection connection = null;
        try {
            if (!cancelled) {
                // A request cancelled before it starts opens no connection and goes straight to
                // COMPLETED below.
                connection = (HttpURLConnection) url.uri.toURL().openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (form != null) {
                    // Enabling output turns the request into a POST carrying the form.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                }
                int status = connection.getResponseCode();
                // A status of 400 or above becomes errorCode, and the body is never read.
                if (status >= 400) {
                    errorCode = status;
                    handler.send(LoaderHandler.ERROR, this);
                    return;
                }
                // Set to -1 when the server sends no length.
                progress[1] = connection.getContentLength();
                InputStream body = connection.getInputStream();
                if (type == TYPE_XML) {
                    // PlistHandler fills the shared CacheManager. Its depth argument is 1 for a
                    // reportDepth of 0 or 1, and 2 for anything higher.
                    SAXParserFactory.newInstance().newSAXParser().parse(body,
                            new PlistHandler(CacheManager.getInstance(), reportDepth <= 1 ? 1 : 2));
                } else if (type == TYPE_BYTES) {
                    save(body);
                } else if (type == TYPE_BITMAP) {
                    // Returns here so that neither STARTED nor COMPLETED is also sent for a bitmap
                    // request.
                    new BitmapStreamHandler(this).load(body);
                    return;
                } else {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    copy(body, data);
                    streams.add(new ByteArrayInputStream(data.toByteArray()));
                }
            }
            // A cancel during copy still lands here. Partial data, such as a half-written
            // targetFile, is then reported as COMPLETED.
            handler.send(cancelled ? LoaderHandler.COMPLETED : LoaderHandler.STARTED, this);
        } catch (IOException e) {
            // Connect and read timeouts (15 s and 30 s) arrive here as IOException, as do broken
            // streams and failed saves.
            errorCode = ERROR_NO_CONNECTION;
            handler.send(LoaderHandler.ERROR, this);
        } catch (SAXException | ParserConfigurationException | RuntimeException e) {
            // A malformed plist, a parser setup failure or a runtime error while handling the body
            // is reported as FAILED.
            handler.send(LoaderHandler.FAILED, this);
        } finally {
            // Runs on every path, including the early returns for errors and bitmaps.
            if (connection != null)
                connection.disconnect();
        }
    }

    final void save(InputStream body) throws IOException {
        // Replaces any existing content of targetFile.
        OutputStream out = new FileOutputStream(targetFile);
        try {
            copy(body, out);
        } finally {
            out.close();
        }
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        // One PROGRESS message is posted per chunk. A 100000-byte body reads as six full
        // 16384-byte chunks plus 1696 bytes, which makes seven messages.
        byte[] buffer = new byte[16384];
        int count;
        // cancelled is tested before each read, so a cancel stops the copy after the current chunk
        // without reading further.
        while (!cancelled && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            progress[0] += count;
            handler.send(LoaderHandler.PROGRESS, this);
        }
    }
}
