/*
 * Builds URIs by appending query parameters. create also adds the app name and package version
 * through appendAppInfo and returns null if the result is not a valid URI.
 */
package com.dallania.config;

import android.content.Context;

import java.net.URI;
import java.net.URLEncoder;

public final class UrlBuilder {
    public URI uri;

    public UrlBuilder(URI _uri) {
        this.uri = _uri;
    }

    /**
     * Any exception during building, including URISyntaxException, makes this return null.
     */
    public static UrlBuilder create(String from, Context context) {
        try {
            String modifiedUrl = UrlBuilder.appendAppInfo(from, context);

            URI uri = new URI(modifiedUrl);
            UrlBuilder builder = new UrlBuilder(uri);

            return builder;
        } catch (Exception e) {}
        return null;
    }

    /**
     * "a" with "x=1","y=2" gives "a?x=1&y=2"; "a?" gives "a?x=1"; "a?b=1" gives "a?b=1&x=1";
     * "a?b=1&" gives "a?b=1&x=1". Parameters are not encoded, and with none the separator is still
     * added.
     */
    public static String appendParams(String from, String ...parameters) {
        boolean hasParams = (from.indexOf("?") != -1);
        boolean endsWithParam = (from.indexOf("?") == from.length() - 1);
        boolean endsWithExtended = (from.lastIndexOf("&") == from.length() - 1);
        
        if(!hasParams) {
            from += "?";
        } else if(hasParams && !endsWithParam && !endsWithExtended) {
            from += "&";
        }
        
        int currentIndex = 0;
        for(String param : parameters) {
            from += ((currentIndex == 0) ? "" : "&") + param;
            currentIndex++;
        }
        
        return from;
    }
    
    /**
     * Name and version are URL-encoded; if the package lookup fails or encoding throws, for
     * example on a null version, the input returns unchanged.
     */
    private static String appendAppInfo(String from, Context context) {
        AppConfig config = AppConfig.getInstance(context);
        String name = config.getAppName();

        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return UrlBuilder.appendParams(from, "appname=" + URLEncoder.encode(name, "UTF-8"), "appver=" + URLEncoder.encode(version, "UTF-8"));
        } catch (Exception e) { }
        
        return from;
    }
}
