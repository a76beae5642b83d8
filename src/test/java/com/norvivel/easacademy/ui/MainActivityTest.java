/*
 * Logs in through AccountManager with set credentials and waits for its callback, clears cookies,
 * then starts MainActivity and checks that it opens MultinavActivity for result with request code
 * 8 and group 141 in the extras.
 */
package com.norvivel.easacademy.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.dallania.LoadEvents;
import com.dallania.account.AccountManager;
import com.dallania.account.LoginCallback;
import com.dallania.config.GroupConfig;
import com.dallania.loader.CookieHelper;
import com.dallania.ui.MultinavActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Started once for the class, before the login and the activity need it.
     */
    @BeforeClass
    public static void startPortal() throws Exception {
        PortalServer.start();
    }

    @Test
    public void storedCredentialsLogInAndOpenTheDashboard() throws Exception {
        GroupConfig group = LoadEvents.group();
        // Slot 0 marks that either callback ran and slot 1 holds the login result; an array lets
        // the anonymous callback write them.
        final boolean[] answered = new boolean[2];
        AccountManager accounts = AccountManager.getInstance();
        accounts.username = "anna@example.org";
        accounts.password = "tulip-42";
        accounts.login(RuntimeEnvironment.getApplication(), group, new LoginCallback() {
            @Override
            public void onResult(boolean loggedIn) {
                answered[0] = true;
                answered[1] = loggedIn;
            }

            @Override
            public void onFailure() {
                answered[0] = true;
            }
        });
        LoadEvents.await(() -> answered[0]);
        // onFailure leaves slot 1 false, so a failed login fails here.
        assertEquals(true, answered[1]);
        CookieHelper.getInstance(RuntimeEnvironment.getApplication());
        CookieHelper.clearCookies();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        // Waits because the started activity may show up only after setup returns.
        LoadEvents.await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();

        assertEquals(MultinavActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(8, started.requestCode);
        assertEquals(141, new GroupConfig(started.intent.getExtras()).getGroupId());
    }
}
