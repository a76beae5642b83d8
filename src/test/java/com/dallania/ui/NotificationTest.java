/*
 * Checks push handling end to end. Messages given to MWCFirebaseMessagingService reach the open
 * dashboard's page as an onNotification script. A message with a notification part first goes
 * through the LunchNotification relay to MainActivity and reaches the dashboard opened after it. A
 * token refresh posts the token to the portal exactly once. setUp starts the portal, registers the
 * notification service's binder for bindService, saves the group and enables notifications.
 */
package com.dallania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.dallania.LoadEvents;
import com.dallania.firebase.FcmRegistrar;
import com.dallania.firebase.MWCFirebaseInstanceIDService;
import com.dallania.firebase.MWCFirebaseMessagingService;
import com.dallania.service.MWCNotificationService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.norvivel.easacademy.ui.MainActivity;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

/** Push messages reach the dashboard's page; a refreshed token reaches the portal. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PortalServer.start();
        // Android binds the app's local notification service for every client.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MWCNotificationService.class),
                Robolectric.setupService(MWCNotificationService.class).onBind(null));
        LoadEvents.group().saveGroup(context);
        FcmRegistrar.setNotificationEnabled(context, true);
    }

    private MultinavActivity openDashboard() {
        Bundle extras = new Bundle();
        LoadEvents.group().saveToBundle(extras);
        MultinavActivity dashboard = Robolectric.buildActivity(MultinavActivity.class,
                new Intent(context, MultinavActivity.class).putExtras(extras)).setup().get();
        // Ends the page load so that scripts waiting for the page, such as notifications, are run.
        PageCalls.loaded(dashboard.webView);
        return dashboard;
    }

    @Test
    public void dataMessageReachesTheOpenDashboardsPage() throws Exception {
        MultinavActivity dashboard = openDashboard();
        Map<String, String> data = Collections.singletonMap("course", "airway");
        // A data-only message (null notification part) must reach the already open page with its
        // data serialised as JSON.
        Robolectric.setupService(MWCFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data, null));
        LoadEvents.await(() -> PageCalls.lastScript(dashboard.webView).contains("onNotification"));
        assertTrue(PageCalls.lastScript(dashboard.webView).contains("\"course\":\"airway\""));
    }

    @Test
    public void notificationStartsTheAppAndReachesTheDashboardOnceItIsReady() throws Exception {
        Robolectric.setupService(MWCFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(
                Collections.singletonMap("course", "airway"), new RemoteMessage.Notification("New module", "Airway basics")));
        // A message with a notification part starts the NOTIFICATION_RECEIVER action. Building the
        // relay from that intent must start MainActivity.
        Intent receiver = shadowOf(context).getNextStartedActivity();
        assertEquals("com.dallania.NOTIFICATION_RECEIVER", receiver.getAction());

        LunchNotification relay = Robolectric.buildActivity(LunchNotification.class, receiver).setup().get();
        LoadEvents.await(() -> shadowOf(relay).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(relay).getNextStartedActivity().getComponent().getClassName());

        MultinavActivity dashboard = openDashboard();
        // The dashboard opened afterwards must still get the notification, including its title,
        // once its page has loaded.
        LoadEvents.await(() -> PageCalls.lastScript(dashboard.webView).contains("onNotification"));
        assertTrue(PageCalls.lastScript(dashboard.webView).contains("\"title\":\"New module\""));
    }

    @Test
    public void refreshedTokenIsUploadedOnce() throws Exception {
        // The token state and the hit list are cleared, so only this test's uploads are counted.
        FcmRegistrar.clearTokenState(context);
        PortalServer.hits().clear();
        MWCFirebaseInstanceIDService service = Robolectric.setupService(MWCFirebaseInstanceIDService.class);
        // The upload reads the reply as a phone's HTTP stack does.
        DeviceHttps.set(true);
        try {
            service.onTokenRefresh();
            service.onTokenRefresh();
        } finally {
            DeviceHttps.set(false);
        }
        // Two refreshes with the same token lead to exactly one fcmtoken post, carrying the
        // current instance token.
        assertEquals(1, PortalServer.posted("fcmtoken").size());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), PortalServer.posted("fcmtoken").get(0).get("fcm"));
    }
}
