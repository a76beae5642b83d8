/*
 * Checks the full-screen web window a dashboard page opens with openWindowURL: its Done and Close
 * buttons, foreign links, error handling with retry, and the showNavigationBar call both there and
 * in MWCWebSubLogin. Each test opens the window through the dashboard, then builds it with
 * window() from the intent the dashboard started with request code 1, so the window gets the same
 * extras a real launch would give it.
 */
package com.dallania.ui;

import static com.dallania.ui.DashboardTest.call;
import static com.dallania.ui.PageCalls.dashboard;
import static com.dallania.ui.DashboardTest.script;
import static com.dallania.ui.DashboardTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.RelativeLayout;

import com.norvivel.easacademy.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import portal.PortalServer;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebWindowTest {
    /**
     * The address every test opens; the window loads it and reports it back when it closes.
     */
    static final String NEWS = "https://portal.client.example/eas/webview/news";

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalServer.start();
    }

    /** The full-screen window the dashboard's page opens for NEWS. */
    static MultinavFullscreenWebViewActivity window(ShadowActivity.IntentForResult opened) {
        // Building from the captured intent lets the same intent make a second window, as the
        // first test does.
        return Robolectric.buildActivity(MultinavFullscreenWebViewActivity.class, opened.intent).setup().get();
    }

    @Test
    public void doneAndCloseReturnToThePage() throws Exception {
        MultinavActivity dashboard = dashboard();
        call(dashboard, "openWindowURL", NEWS);
        ShadowActivity.IntentForResult opened = started(dashboard, 1);
        MultinavFullscreenWebViewActivity window = window(opened);
        assertEquals(NEWS, script(window));
        window.findViewById(R.id.fullscreenDoneBtn).performClick();
        assertTrue(window.isFinishing());
        // Delivering Done's result makes the dashboard call onCloseWindow with the window's url,
        // its slashes JSON-escaped.
        shadowOf(dashboard).receiveResult(opened.intent, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
        assertTrue(script(dashboard).contains("window[\"onCloseWindow\"]({\"url\":\"https:\\/\\/portal.client.example\\/eas\\/webview\\/news\"})"));

        MultinavFullscreenWebViewActivity again = window(opened);
        again.findViewById(R.id.fullscreenCloseBtn).performClick();
        // Close ends with result code 0x10000 instead of Done's result.
        assertEquals(0x10000, shadowOf(again).getResultCode());
    }

    @Test
    public void foreignLinksLeaveAndRetryReloads() throws Exception {
        MultinavActivity dashboard = dashboard();
        call(dashboard, "openWindowURL", NEWS);
        MultinavFullscreenWebViewActivity window = window(started(dashboard, 1));
        ScriptWebView view = window.webView;
        PageCalls.loaded(view);
        // A link to another host is taken away from the WebView and handed to another app with
        // ACTION_VIEW.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.org/paper"));
        Intent outside = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.org/paper", outside.getDataString());
        // with no app to take it, the link does nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The override still returns true, so the WebView does not load the link itself either.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.org/paper"));

        // a failed image leaves the page loading, so the finished page gets the bridge
        shadowOf(view).getWebViewClient().onPageStarted(view, NEWS, null);
        // An error for a sub-resource, with isForMainFrame false, does not stop the page, so the
        // finished page still gets the NativeBridge script.
        shadowOf(view).getWebViewClient().onReceivedError(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(NEWS + "/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, NEWS);
        assertTrue(PageCalls.lastScript(view).contains("window.NativeBridge"));

        // An error of -2 for the main address shows the retry layout; the retry button reloads
        // once and hides the layout again.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "offline", NEWS);
        View retry = window.findViewById(R.id.fullscreenRetryLayout);
        assertEquals(View.VISIBLE, retry.getVisibility());
        window.findViewById(R.id.btnFullScreenRetry).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void showNavigationBarHidesTheWindowsBars() throws Exception {
        MultinavActivity dashboard = dashboard();
        call(dashboard, "openWindowURL", NEWS);
        MultinavFullscreenWebViewActivity window = window(started(dashboard, 1));
        // Hiding the bar removes the title bar and sets the web view layout's top margin to 0.
        call(window, "showNavigationBar", false);
        assertEquals(View.GONE, window.findViewById(R.id.fullscreenTitleBar).getVisibility());
        assertEquals(0, ((RelativeLayout.LayoutParams) window.findViewById(R.id.multinavWebViewLayout).getLayoutParams()).topMargin);

        // The sub-login screen is built from a copy of the window's intent, so it receives the
        // same extras.
        Intent intent = new Intent(window.getIntent()).setClass(window, MWCWebSubLogin.class);
        MWCWebSubLogin subLogin = Robolectric.buildActivity(MWCWebSubLogin.class, intent).setup().get();
        PageCalls.loaded(subLogin.webView);
        call(subLogin, "showNavigationBar", false);
        assertEquals(View.GONE, subLogin.findViewById(R.id.subtoolbarLayout).getVisibility());
        call(subLogin, "showNavigationBar", true);
        // Showing the bar again gives the web view layout a positive top margin.
        assertTrue(((RelativeLayout.LayoutParams) subLogin.findViewById(R.id.websubviewlayout).getLayoutParams()).topMargin > 0);
    }
}
