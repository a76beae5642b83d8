/*
 * Tests the MWCWebLogin window, opened with the saved group in its extras. Page calls and menu
 * items make it finish, and each test checks the result code and data it leaves behind. open() is
 * the @Before and is also called inside a test to get a fresh window after one has finished.
 * resetConfig clears the window's debugMode and backAllowed flags afterwards, because open turns
 * on debug mode and one test allows back.
 */
package com.dallania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.dallania.LoadEvents;
import com.dallania.config.AppConfig;
import com.dallania.config.GroupConfig;
import com.norvivel.easacademy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import portal.PortalServer;

/** The standalone login window: the login page and the results it returns. */
@RunWith(RobolectricTestRunner.class)
public class MWCWebLoginTest {
    private MWCWebLogin window;

    @Before
    public void open() throws Exception {
        PortalServer.start();
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).debugMode = true;
        Bundle extras = new Bundle();
        LoadEvents.group().saveToBundle(extras);
        window = Robolectric.buildActivity(MWCWebLogin.class, new Intent().putExtras(extras)).setup().get();
    }

    @After
    public void resetConfig() {
        // These prefs are shared config that outlives the window, so both flags are put back for
        // later tests.
        window.prefs.debugMode = false;
        window.prefs.backAllowed = false;
    }

    private ScriptWebView page() {
        return ((LoginFragment) window.getSupportFragmentManager().findFragmentById(R.id.loginActivityContainer)).webView;
    }

    private int result() throws Exception {
        ShadowActivity shadow = shadowOf(window);
        // Finishing can happen after an asynchronous step, so the result code is read only once
        // the window is finishing.
        LoadEvents.await(window::isFinishing);
        return shadow.getResultCode();
    }

    @Test
    public void changeGroupReturnsTheNewGroup() throws Exception {
        PageCalls.call(page(), "portal.client.example", "changeGroup", 142);
        assertEquals(0x50000, result());
        // The returned newconfig bundle must rebuild to a GroupConfig for group 142.
        Bundle newConfig = shadowOf(window).getResultIntent().getBundleExtra("newconfig");
        assertEquals(142, new GroupConfig(newConfig).getGroupId());
    }

    @Test
    public void groupZeroAndCloseWindowAndExitReturnTheirCodes() throws Exception {
        // Each way out finishes the window, so open() makes a fresh one before the next check.
        // Group 0 returns 0x40000, closeWindow returns 0x10001, and the exit item returns 0x20000.
        PageCalls.call(page(), "portal.client.example", "changeGroup", 0);
        assertEquals(0x40000, result());

        open();
        PageCalls.call(page(), "portal.client.example", "closeWindow");
        assertEquals(0x10001, result());

        open();
        window.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        assertEquals(0x20000, result());
    }

    @Test
    public void contactMailsTheSupportAddressAndBackNeedsPermission() throws Exception {
        window.onOptionsItemSelected(new RoboMenuItem(R.id.contact));
        // Contact starts an ACTION_SEND intent whose first EXTRA_EMAIL recipient is the support
        // address of the portal host.
        Intent mail = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@portal.client.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Back is ignored while prefs.backAllowed is false. Once it is true, back finishes the
        // window with 0x40000.
        window.onBackPressed();
        assertFalse(window.isFinishing());
        window.prefs.backAllowed = true;
        window.onBackPressed();
        assertTrue(window.isFinishing());
        assertEquals(0x40000, shadowOf(window).getResultCode());
    }
}
