package com.dallania.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dallania.config.AppContextUtils;
import com.dallania.config.NotificationServiceClient;
import com.dallania.service.MWCNotificationService;

/**
 * Hands the notification extras to the notification service and then
 * starts the main activity or closes itself.
 */

public class LunchNotification extends Activity {

    NotificationServiceClient lifecycleHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        Bundle args = intent.getExtras();

        // The service is started as well as bound, so it keeps running and holding queued bundles
        // after this short-lived activity unbinds in onStop.
        this.startService(new Intent(LunchNotification.this, MWCNotificationService.class));

        lifecycleHelper = new NotificationServiceClient()
        {
            // The extras are handed over only in this callback, once the connection exists.
            @Override
            public final void onConnected() {
                super.onConnected();

                LunchNotification activity = LunchNotification.this;
                Intent intent = activity.getIntent();
                Bundle args = intent.getExtras();
                Uri viewIn = intent.getData();

                activity.lifecycleHelper.sendToService(args);
                try {
                    // If the class cannot be loaded, nothing is started and this activity neither
                    // finishes nor forwards the intent.
                    Class<?> mainActivity = AppContextUtils.loadClass("ui.MainActivity", activity);
                    // com.dallania.ui.MainActivity

                    intent.setClass( activity, mainActivity );
                    // start Main Activity if not started and then close this notification
                    if ( activity.isTaskRoot() ) // if this activity is the root activity of the task,
                        // the app is not currently running
                    {
                        // The flags are distinct bits, so + gives the same result as |. CLEAR_TASK
                        // only takes effect together with NEW_TASK, and it removes the existing
                        // task, including this activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                + Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        activity.startActivity(intent);	 // start our app with the supplied intent
                    } else // no need to restart the app
                        activity.finish();	// close the notification

                } catch (ClassNotFoundException e) {
                    // ignore error
                }
            }
        };
    }

    @Override
    protected void onStart() {
        // Bound in onStart and unbound in onStop, so each return to the foreground registers a new
        // client id.
        super.onStart();
        // Bind to LocalService
        lifecycleHelper.bindService(LunchNotification.this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbind from the service
        lifecycleHelper.unbind(LunchNotification.this);
    }
}
