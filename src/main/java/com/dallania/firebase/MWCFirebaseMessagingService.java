/*
 * Receives Firebase messages and passes them on while the stored notification flag is on. Data
 * pairs are copied into a Bundle; a message with a notification part has its title and body added
 * where the data lacks them and is delivered as an activity intent for the NOTIFICATION_RECEIVER
 * action in the installed package, while any other message goes to MWCNotificationService through
 * a bound client. isRegistered, used by FcmRegistrar, checks whether this service is declared in
 * the manifest and caches the answer.
 */
package com.dallania.firebase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Message;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dallania.config.AppContextUtils;
import com.dallania.config.NotificationServiceClient;
import com.dallania.service.MWCNotificationService;

import java.util.Map;

public class MWCFirebaseMessagingService extends FirebaseMessagingService {
    // 0 = not checked yet, 1 = declared in the manifest, 2 = not declared
    private static int registrationState = 0;

    /**
     * Scans the services declared in this package for this class's name. A null services array
     * returns false without caching, so the next call scans again.
     */
    public static boolean isRegistered(Context context) {
        if (registrationState != 0)
            return registrationState == 1;

        String packageName = context.getPackageName();
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES);
            ServiceInfo[] services = packageInfo.services;
            if (services == null)
                return false;
            for (ServiceInfo service : services) {
                if (service.name.equals(MWCFirebaseMessagingService.class.getCanonicalName())) {
                    registrationState = 1;
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {}
        // Reached when the name is not listed or the package lookup fails.
        registrationState = 2;
        return false;
    }

   @Override
    public final void onMessageReceived(RemoteMessage message) {
        // Messages are dropped while notifications are off in the preferences.
        if (!FcmRegistrar.isNotificationEnabled(getApplicationContext()))
            return;
        RemoteMessage.Notification notification = message.getNotification();

        Map<String, String> data = message.getData();

        Bundle extras = null;
        if (data != null)  {
            // Empty data yields no bundle, so such a message without a notification reaches the
            // service with a null bundle.
            if (data.size() > 0) {
                extras = new Bundle();
                for (Map.Entry<String, String> entry : data.entrySet())
                    extras.putString(entry.getKey(), entry.getValue());
            }
        }

        if (notification != null) {
            if (extras == null)
                extras = new Bundle();
            // Values from the data take precedence; the notification's title and body fill in only
            // missing keys.
            if (!data.containsKey("title"))
                extras.putString("title", notification.getTitle());
            if (!data.containsKey("body"))
                extras.putString("body", notification.getBody());
            Intent intent = new Intent();
            intent.setAction("com.dallania.NOTIFICATION_RECEIVER");
            // Restricting the intent to the installed package name limits resolution to that app.
            intent.setPackage(AppContextUtils.getInstalledPackageName(getApplicationContext()));
            if (extras != null)
                intent.putExtras(extras);
            // NEW_TASK is needed because the activity is started from a service context;
            // SINGLE_TOP and CLEAR_TOP reuse an existing instance of the target instead of
            // stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            final Bundle serviceBundle = extras;
            // Started before binding, so the service keeps running after the client unbinds.
            startService(new Intent(this, MWCNotificationService.class));
            NotificationServiceClient client = new NotificationServiceClient() {
                @Override
                public final void onConnected() {
                    super.onConnected();
                    // The bundle is sent once the connection is up, and the client then unbinds at
                    // once.
                    sendToService(serviceBundle);
                    unbind(MWCFirebaseMessagingService.this);
                }

                @Override
                public final void onMessage(Message message) {
                    super.onMessage(message);
                }
            };
            client.bindService(this);
        }
    }
}
