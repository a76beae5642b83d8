/*
 * Keeps push-notification state in the "notification" shared preferences and works with Firebase
 * Messaging and the group server. uploadToken POSTs the device token to the group's fcmtoken URL,
 * skips the request when the same token was sent less than four days earlier, and records the
 * token and time after an HTTP 200. setNotificationEnabled subscribes to or unsubscribes from the
 * two broadcast topics only when the stored flag changes, then stores the flag. Every method
 * except clearTokenState does nothing, or returns an empty or false value, when
 * MWCFirebaseMessagingService is not declared in the manifest.
 */
package com.dallania.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dallania.config.AppConfig;
import com.dallania.config.GroupConfig;
import com.dallania.config.UrlBuilder;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public final class FcmRegistrar {
    private static String prefsName = "notification";
    private static String enabledKey = "notification_isenable";
    /**
     * The last token sent and its send time in epoch seconds.
     */
    private static String tokenKey = "token_sended_value";
    private static String tokenTimeKey = "token_sended_time";

    public static int uploadToken(Context context, GroupConfig group, String token) {
        if (!MWCFirebaseMessagingService.isRegistered(context))
            return 0;

        String groupUrl = UrlBuilder.appendParams(group.mobileUrl, "type=fcmtoken");

        AppConfig config = AppConfig.getInstance(context);
        String userAgent = config.buildDefaultUserAgent(context);

        int code = 0;
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(prefsName, 0);
        // The upload is skipped only if the stored token equals this one and was sent between 0
        // and 4 days ago; a stored time of zero or in the future forces a new upload. Example:
        // sent 3 days ago gives diff 259200, below 345600, so skipped; 5 days gives 432000, so it
        // is sent.
        if (sharedPreferences.contains(tokenKey)) {
            String lastTokenSent = sharedPreferences.getString(tokenKey, "");
            long lastUpdate = sharedPreferences.getLong(tokenTimeKey, 0);
            long now = System.currentTimeMillis() / 1000;
            if (lastTokenSent.equals(token))
                if (lastUpdate > 0 && now >= lastUpdate) {
                    long diff = now - lastUpdate;
                    // Разница между двумя датами менее 4 суток
                    if (diff < 4 * 24 * 3600)
                        return 0;
                }
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) UrlBuilder.create(groupUrl, context).uri.toURL().openConnection();
            connection.setDoInput(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept-Language", "UTF-8");
            StringBuilder post = new StringBuilder();

            // The body is the single form field fcm carrying the URL-encoded token, preceded by an
            // ampersand.
            post.append("&fcm")
                    .append('=')
                    .append(URLEncoder.encode(token, "UTF-8"));

            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(post.toString());

            writer.close();
            connection.connect();
            code = connection.getResponseCode();
            connection.disconnect();
            // Token and time are stored only on HTTP 200; another code or any IOException stores
            // nothing, so the next call sends again whatever the four-day window.
            if (code == HttpURLConnection.HTTP_OK) {
                SharedPreferences.Editor e = sharedPreferences.edit();
                e.putString(tokenKey, token);
                long nowTime = System.currentTimeMillis() / 1000;
                e.putLong(tokenTimeKey, nowTime);
                e.commit();
            }
        } catch (IOException e) {
        }
        return 0;
    }

    /**
     * Forgets the last sent token, so the next uploadToken sends even an unchanged token.
     */
    public static void clearTokenState(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(tokenKey);
        editor.remove(tokenTimeKey);
        editor.commit();
    }
    /**
     * Topic calls happen only on a change of the stored flag; enabling when already enabled or
     * disabling when already disabled makes none, but the flag is written either way.
     */
    public static void setNotificationEnabled(Context context, Boolean pushEnabled) {
        if (!MWCFirebaseMessagingService.isRegistered(context))
            return;
        boolean isEnabled = isNotificationEnabled(context);
        if (pushEnabled && !isEnabled) {
            FirebaseMessaging.getInstance().subscribeToTopic("all");
            FirebaseMessaging.getInstance().subscribeToTopic("all-android");
        } else if (!pushEnabled && isEnabled) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("all");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("all-android");
        }

        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(enabledKey, pushEnabled);
        editor.commit();
    }
    /**
     * Defaults to false when the flag was never stored.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (!MWCFirebaseMessagingService.isRegistered(context))
            return false;
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(prefsName, 0);
        if (sharedPreferences.contains(enabledKey)) {
            return sharedPreferences.getBoolean(enabledKey, false);
        }
        return false;
    }

    /**
     * Returns the current Firebase instance ID token, or an empty string when the messaging
     * service is not declared.
     */
    public static String getToken(Context context) {
        if (!MWCFirebaseMessagingService.isRegistered(context))
            return "";
        return FirebaseInstanceId.getInstance().getToken();
    }
}
