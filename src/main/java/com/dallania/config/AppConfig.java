/*
 * Holds app-wide configuration in one lazily created shared instance. getInstance first tries to
 * build a subclass found by reflection through AppContextUtils.loadClass, using its Context
 * constructor, and falls back to a plain AppConfig when any of the caught reflection steps fails.
 * The constructor reads the package version name, which both user-agent builders combine with the
 * app name, a device type from the isTablet resource, the platform and the SDK level. Other
 * classes here read this instance for the app name, the default user agent and secondaryPayload.
 */
package com.dallania.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import com.norvivel.easacademy.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class AppConfig {
    protected static AppConfig instance;
    
    /**
     * After the first call the cached instance is returned at once, so the Context passed to later
     * calls is not used for construction.
     */
    public static AppConfig getInstance(Context context) {
        AppConfig config;
        if(AppConfig.instance != null) {
            return AppConfig.instance;
        }

        try {
            // With package "a.b" this tries "a.b.util.MultinavAppConfigDefinition" first, then
            // "com.dallania.util.MultinavAppConfigDefinition".
            Class<?> loadedClass = AppContextUtils.loadClass("util.MultinavAppConfigDefinition", context);
            Constructor<?> ctor = loadedClass.getDeclaredConstructor(Context.class);
            config = (AppConfig) ctor.newInstance(context);
        } catch (ClassNotFoundException e) {
            config = new AppConfig(context);
        } catch (NoSuchMethodException e) {
            config = new AppConfig(context);
        } catch (IllegalAccessException e) {
            config = new AppConfig(context);
        } catch (InstantiationException e) {
            config = new AppConfig(context);
        } catch (InvocationTargetException e) {
            config = new AppConfig(context);
        }

        // The result is cached whichever branch built it, so a failed lookup is not retried on
        // later calls.
        AppConfig.instance = config;

        return config;
    }
    
    /**
     * Nothing in this class assigns these; SecureTokenCipher reads secondaryPayload through
     * PayloadDecoder.
     */
    public CompressedPayload primaryPayload;
    public CompressedPayload secondaryPayload;
    
    protected String versionName;
    protected String appName = "talksonthego";
    protected static String platform = "Android";

    public String contactEmail = "";
    protected String displayName = "";
    protected String appTag = "";
    /**
     * Multi-group mode: group selection, the groups menu and group changes from the pages.
     */
    public boolean debugMode = false;
    public boolean backAllowed = false;
    
    /**
     * Filled on the first getUserAgent call and reused afterwards.
     */
    protected String userAgentCache = null;

    public int splashBackgroundColor = 0;
    public int splashTextColor = 0;
    public int barColor = 0;

    /**
     * If the package lookup fails, versionName stays null and both user-agent strings show "null"
     * in its place.
     */
    public AppConfig(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.versionName = packageInfo.versionName;
        } catch (Exception e) {
             new StringBuilder("Exception: ").append(e.getMessage());
        }
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }
    
    private static String getDeviceType(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet) ? "tablet" : "phone";
    }

    public final String getAppName() {
        return this.appName;
    }

    public final String getAppTag() {
        return this.appTag;
    }

    protected String groupsPath = "/mobileapp/webview/groups";
    
    public final String getGroupsPath() {
        return this.groupsPath;
    }
    
    /**
     * Creating a WebView to read the base agent has to happen on a thread that may create views,
     * normally the main thread; the result looks like "<webview agent> talksonthego/<version>
     * (phone; Android; <sdk>; COURSEWAREKIT)".
     */
    public final String getUserAgent(Context context) {
        if(this.userAgentCache == null) {
            this.userAgentCache = new WebView(context).getSettings().getUserAgentString();
        }

        return String.format("%s %s/%s (%s; %s; %d; COURSEWAREKIT)", this.userAgentCache,
                this.appName,
                this.versionName,
                getDeviceType(context),
                platform,
                Integer.valueOf(Build.VERSION.SDK_INT));
    }

    public final String getVersionName() {
        return this.versionName;
    }

    /**
     * Same format as getUserAgent but based on the http.agent system property, so no WebView is
     * created and nothing is cached.
     */
    public final String buildDefaultUserAgent(Context context) {
        return String.format("%s %s/%s (%s; %s; %d; COURSEWAREKIT)", System.getProperty("http.agent"),
                this.appName,
                this.versionName,
                getDeviceType(context),
                platform,
                Integer.valueOf(Build.VERSION.SDK_INT));
    }

    /**
     * The scheme of the app's deep links, &lt;scheme&gt;://gateway?data=...
     */
    public final String getScheme() {
        // Returns the same value as getAppTag.
        return this.appTag;
    }

    public final String getDisplayName() {
        return this.displayName;
    }
}
