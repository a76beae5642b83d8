/*
 * Shares cookies between java.net HTTP connections and the WebView cookie store. The first
 * getInstance call creates a WebCookieManager over the WebView CookieManager and installs it as
 * the process-wide default CookieHandler, so connections that consult it read and write the
 * WebView store. The static helpers use fields set only by that constructor, so getInstance must
 * run before any of them.
 */
package com.dallania.loader;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CookieHelper {

    private static CookieHelper instance = null;
    private static CookieSyncManager syncManager;
    private static CookieManager webCookieManager;
    private static java.net.CookieManager cookieManager;

    private CookieHelper(final Context context) {
        // try to get, then create sync manager to manage cookies
        try {
            syncManager = CookieSyncManager.getInstance();
        } catch (IllegalStateException e) {
            // throws if does not exist, so create one..
            syncManager = CookieSyncManager.createInstance(context.getApplicationContext());
        }
        webCookieManager = CookieManager.getInstance();
        cookieManager = new WebCookieManager(
                webCookieManager,
                CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        // Replaces any previously installed default handler for the whole process.
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * Not synchronized; after the first call, any later context argument is ignored.
     */
    public static CookieHelper getInstance(final Context context) {
        if (instance != null) return instance;
        instance = new CookieHelper(context);
        return instance;
    }

    /**
     * Returns the WebView cookie string for the URI, joined with "; " if there are several values,
     * or "" when there are none, the URI is malformed or the lookup throws IOException.
     */
    public static String getCookies(final String uri) {
        String values = "";
        try {
            Map<String, List<String>> cookies =
                    cookieManager.get(new URI(uri),new HashMap<String, List<String>>());
            for (String key : cookies.keySet()) {
                // Header names match case-insensitively; if several keys match, the last one's
                // values win.
                if (key == null || !key.equalsIgnoreCase("cookie")) continue;
                values = TextUtils.join("; ", cookies.get(key));
            }
        } catch (URISyntaxException e) {
        } catch (IOException e) {
            return "";
        }
        return values;
    }

    public static void syncCookies() {
        // From LOLLIPOP_MR1 on, the WebView store is flushed directly; earlier versions sync
        // through CookieSyncManager.
        if ((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.LOLLIPOP_MR1)
            webCookieManager.flush();
        else
            syncManager.sync();
    }

    public static void clearCookies() {
        // The newer path removes all cookies with no completion callback, then flushes; the older
        // path removes persistent and session cookies between startSync and stopSync, then forces
        // a sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            webCookieManager.
                    removeAllCookies(null);
            webCookieManager.flush();
        } else {
            syncManager.startSync();
            webCookieManager.removeAllCookie();
            webCookieManager.removeSessionCookie();
            syncManager.stopSync();
            syncManager.sync();
        }
    }
}
