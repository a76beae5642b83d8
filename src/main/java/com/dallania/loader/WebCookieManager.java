/*
 * Makes java.net cookie handling read and write the WebView cookie store instead of its own store.
 * get returns that store's cookie string for the URL as a single Cookie request header, put copies
 * each Set-Cookie and Set-Cookie2 response value into it, and getCookieStore is refused.
 */
package com.dallania.loader;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class WebCookieManager extends CookieManager {

    private android.webkit.CookieManager webManager;

    public WebCookieManager() {
        this(android.webkit.CookieManager
                .getInstance(), null);
    }

    public WebCookieManager(android.webkit.CookieManager webManager,
                            CookiePolicy policy) {
        super(null, policy);
        this.webManager = webManager;
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
        // Null arguments throw; the incoming headers are not read, and a URL with no cookies gives
        // an empty map, so no Cookie header is added.
        if (uri == null || headers == null) {
            throw new IllegalArgumentException("Argument is null");
        }

        String url = uri.toString();
        Map<String, List<String>> map;
        String cookie = webManager.getCookie(url);
        map = new HashMap<>();
        if(cookie != null) {
            map.put("Cookie", Arrays.asList(cookie));
        }

        return map;
    }

    @Override
    public CookieStore getCookieStore() {
        // Callers that ask for the store directly get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(URI uri,
                    Map<String, List<String>> headers) {
        if (uri == null || headers == null) {
            return;
        }

        String url = uri.toString();
        Iterator<String> itr = headers
                .keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            // Null keys, such as the status-line entry in HttpURLConnection header maps, are
            // skipped; header names match case-insensitively.
            if(key == null) continue;
            if(key.equalsIgnoreCase("Set-Cookie2") || key.equalsIgnoreCase("Set-Cookie")) {
                List<String> cookies = headers.get(key);
                Iterator<String> itr1 = cookies.iterator();
                while (itr1.hasNext()) {
                    String cookie = itr1.next();
                    // Each value is stored against the full URL of the request.
                    webManager.setCookie(url,
                            cookie);
                }
            }
        }
    }
}
