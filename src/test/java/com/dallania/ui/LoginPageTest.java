package com.dallania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dallania.LoadEvents;
import com.dallania.config.AppConfig;
import com.dallania.loader.CookieHelper;
import com.norvivel.easacademy.R;
import com.norvivel.easacademy.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

/** The app's start without stored credentials: the login page and what its page can call. */
@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
    /**
     * Host of the portal pages; calls made as if from the page must name this host.
     */
    private static final String SITE = "portal.client.example";
    private MainActivity activity;

    @Before
    public void startPortal() throws Exception {
        PortalServer.start();
        // The session cookie and the app's config outlive a test in this class loader.
        CookieHelper.getInstance(RuntimeEnvironment.getApplication());
        // The cookie helper is created before clearCookies is called, so there is a store to
        // clear.
        CookieHelper.clearCookies();
        // Debug mode is reset to off here because one test turns it on and the config outlives
        // that test.
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).debugMode = false;
    }

    /**
     * The fragment currently in the group container, or null when none is attached.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.groupActivityContainer);
    }

    /**
     * Fragments are swapped after asynchronous loads, so this waits until a LoginFragment is
     * shown.
     */
    private LoginFragment loginPage() throws Exception {
        LoadEvents.await(() -> shown() instanceof LoginFragment);
        return (LoginFragment) shown();
    }

    /**
     * Makes the call and waits for the NativeBridge.resolve script that carries this call's id,
     * then returns that whole script.
     */
    private String answer(ScriptWebView page, String method, Object... args) throws Exception {
        return PageCalls.answer(page, PageCalls.call(page, SITE, method, args));
    }

    private Intent startedForResult(int requestCode) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        LoadEvents.await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Checks the request code of the activity started for result, so each flow is matched to
        // the start it expects.
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    @Test
    public void loginPageLogsInAndCloseWindowOpensTheDashboard() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScriptWebView page = loginPage().webView;
        assertEquals("https://" + SITE + "/eas/webview/signin", shadowOf(page).getLastLoadedUrl());
        // Ends the page load so that page calls queued during loading are run.
        PageCalls.loaded(page);

        // An empty password and a wrong password are both answered "invalid". The right one gets
        // "success", after which isLogin also answers "success".
        assertTrue(answer(page, "login", "anna@example.org", "").contains("\"invalid\""));
        assertTrue(answer(page, "login", "anna@example.org", "wrong").contains("\"invalid\""));
        assertTrue(answer(page, "login", "anna@example.org", "tulip-42").contains("\"success\""));
        assertTrue(answer(page, "isLogin").contains("\"success\""));

        PageCalls.call(page, SITE, "openWindowURL", "https://" + SITE + "/eas/webview/about");
        Intent window = startedForResult(1);
        assertEquals(MWCWebSubLogin.class.getName(), window.getComponent().getClassName());
        Intent closed = new Intent().putExtra("url", "https://" + SITE + "/eas/webview/done");
        // Returning result 0x10000 with a url extra must make the app call the page's
        // onCloseWindow handler with that url. The regex lets the handler's key and the URL's path
        // vary around those parts.
        shadowOf(activity).receiveResult(window, 0x10000, closed);
        assertTrue(PageCalls.lastScript(page).matches("(?s).*onCloseWindow\"]\\(\"https:.*webview.*done\"\\).*"));

        PageCalls.call(page, SITE, "closeWindow");
        Intent dashboard = startedForResult(8);
        assertEquals(MultinavActivity.class.getName(), dashboard.getComponent().getClassName());
    }

    @Test
    public void changeGroupLoadsTheGroupAndOneWithoutAccessLogsOut() throws Exception {
        // Debug mode is set before the activity is built, the opposite of the @Before's default.
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).debugMode = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScriptWebView page = loginPage().webView;
        answer(page, "login", "anna@example.org", "tulip-42");

        // anna has no access to group 142: its report lists no group.
        assertTrue(answer(page, "changeGroup", 142).contains("true"));
        // Changing to group 142 is accepted (true), but because the report lists no group an alert
        // follows. Confirming it must lead to a request whose query contains "logout", and then
        // the login page is shown again.
        LoadEvents.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoadEvents.await(() -> PortalServer.hits().get(PortalServer.hits().size() - 1).query.containsKey("logout"));
        page = loginPage().webView;

        // Group 0 is accepted too, and it leads to a WebViewFragment instead of the login page.
        assertTrue(answer(page, "changeGroup", 0).contains("true"));
        LoadEvents.await(() -> shown() instanceof WebViewFragment);
    }

    @Test
    public void serverDownShowsRetryAndRetryLoadsAgain() throws Exception {
        // With the server down, the activity shows a retry button. Restarting the server before
        // the click lets the retry reach the login page.
        PortalServer.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoadEvents.await(() -> activity.findViewById(R.id.retryButton) != null);
        PortalServer.start();
        activity.findViewById(R.id.retryButton).performClick();
        ScriptWebView page = loginPage().webView;

        // the page fails twice before the user taps the page's own retry
        String url = page.getUrl();
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP. After two such failures, tapping the
        // page's retry must reload exactly once and leave the page visible.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", url);
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", url);
        View retry = page.getRootView().findViewById(R.id.retryButton);
        retry.performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void dashboardResultsGoToGroupSelectionOrTheNewGroup() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(loginPage().webView, "login", "anna@example.org", "tulip-42");
        PageCalls.call(loginPage().webView, SITE, "closeWindow");
        Intent dashboard = startedForResult(8);

        // Result 0x40000 from the dashboard shows the group selection page on its own host.
        // Calling changeGroup there starts the dashboard again with request 8.
        shadowOf(activity).receiveResult(dashboard, 0x40000, new Intent());
        LoadEvents.await(() -> shown() instanceof WebViewFragment);
        WebViewFragment selection = (WebViewFragment) shown();
        assertEquals("https://coursewarekit.example/mobileapp/webview/groups", shadowOf(selection.webView).getLastLoadedUrl());
        PageCalls.call(selection.webView, "coursewarekit.example", "changeGroup", 141);
        dashboard = startedForResult(8);

        Bundle newConfig = new Bundle();
        LoadEvents.group().saveToBundle(newConfig);
        // Result 0x50000 carrying a newconfig bundle must start another dashboard.
        shadowOf(activity).receiveResult(dashboard, 0x50000, new Intent().putExtra("newconfig", newConfig));
        assertEquals(MultinavActivity.class.getName(), startedForResult(8).getComponent().getClassName());
    }
}
