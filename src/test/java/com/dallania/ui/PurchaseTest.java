/*
 * Runs a module page's inAppPurchase call through the buy dialog, the billing service and the
 * portal. It checks that a purchase the user cancels answers the page with cancel and sends
 * abandon to the portal. setUp starts the portal server, routes the billing bind intent to an
 * InAppBillingService built by Robolectric, and logs a group in. lastBuyAction scans the portal's
 * recorded hits from newest to oldest to find the latest buy action.
 */
package com.dallania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.android.vending.billing.InAppBillingService;
import com.dallania.LoadEvents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

/** A module page's inAppPurchase call against the unpaid Play Store stand-in and the portal. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String SITE = "portal.client.example";
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PortalServer.start();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Any bindService call for this intent receives the binder of the locally built
        // InAppBillingService.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(bind));
        LoadEvents.login(context, LoadEvents.group());
    }

    @Test
    public void unpaidPurchaseEndsAsCancelAndTheServerIsToldToAbandon() throws Exception {
        MultinavActivity page = PageCalls.dashboard(null);
        ScriptWebView view = page.webView;

        // The first call opens the buy dialog, and its id stays unanswered until the purchase
        // ends.
        String buy = PageCalls.call(view, SITE, "inAppPurchase", "course.1", "module 501", "");
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("BUY_DIALOG");
        assertNotNull(dialog);
        // A second purchase asked for while the dialog is open is answered at once with locked.
        assertTrue(PageCalls.answer(view, PageCalls.call(view, SITE, "inAppPurchase", "course.2", "", ""))
                .contains("[\"locked\",\"Lock\"]"));

        // Buy is enabled once the stand-in has given the product's details.
        LoadEvents.await(() -> ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking buy leads to an intent-sender request; by then the portal has been told
        // initiate.
        LoadEvents.await(() -> shadowOf(page).getLastIntentSenderRequest() != null);
        assertEquals("initiate", lastBuyAction());

        // The Play Store's buy screen ends as cancelled by the user.
        page.onActivityResult(4, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        // After the result with request code 4 and RESPONSE_CODE 1, the first call's answer holds
        // cancel and the newest buy hit says abandon.
        assertTrue(PageCalls.answer(view, buy).contains("[\"cancel\",\"Cancel\"]"));
        assertEquals("abandon", lastBuyAction());
    }

    private static String lastBuyAction() {
        // Scans from the newest hit so the latest buy action wins; returns null if the portal saw
        // no buy request.
        for (int i = PortalServer.hits().size() - 1; i >= 0; i--) {
            PortalServer.Hit hit = PortalServer.hits().get(i);
            if ("buy".equals(hit.query.get("type")))
                return hit.query.get("action");
        }
        return null;
    }
}
