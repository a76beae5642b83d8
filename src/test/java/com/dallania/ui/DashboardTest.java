/*
 * Drives the dashboard, the login window and MainActivity under Robolectric against the portal
 * stub. It acts as the page by calling the bridge through PageCalls and reads back the scripts the
 * activity hands to its WebView. Activity starts are taken from the shadow's started-for-result
 * queue, and a finished screen's result code and data are passed to its caller by hand with
 * receiveResult. The later tests chain MainActivity, its dashboard and the login window through
 * the fields set by startApp and loginWindow. The portal is started once for the class, and
 * AppConfig debug mode is reset after each test.
 */
package com.dallania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dallania.ui.PageCalls.dashboard;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import com.dallania.LoadEvents;
import com.dallania.account.AccountManager;
import com.dallania.config.AppConfig;
import com.dallania.config.EventNode;
import com.dallania.config.GroupConfig;
import com.dallania.loader.CookieHelper;
import com.dallania.ui.viewer.MWCViewerActivity;
import com.norvivel.easacademy.R;
import com.norvivel.easacademy.ui.MainActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    static final String SITE = "portal.client.example";
    static final String HOME = "https://" + SITE + "/eas/webview/main";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Started once per class rather than before each test.
     */
    @BeforeClass
    public static void startPortal() throws Exception {
        PortalServer.start();
    }

    /**
     * AppConfig is reached through getInstance, so a debugMode set to true by one test would
     * otherwise carry into the next.
     */
    @After
    public void singleGroup() {
        AppConfig.getInstance(app).debugMode = false;
    }

    static String call(BaseModuleActivity screen, String method, Object... args) {
        return PageCalls.call(screen.webView, SITE, method, args);
    }

    /** The JSON a page's call was answered with, from the answering script. */
    static String json(String script) {
        // Takes the text after the first ", " that follows "resolve(", up to the last ");\n"; for
        // a script ending in resolve(5, {"a":1});\n it gives {"a":1}.
        return script.substring(script.indexOf(", ", script.indexOf("resolve(")) + 2, script.lastIndexOf(");\n"));
    }

    /** The page on the group's site calls method; the JSON it is answered. */
    static String answer(ScriptWebView page, String method, Object... args) throws Exception {
        return json(PageCalls.answer(page, PageCalls.call(page, SITE, method, args)));
    }

    static String answer(BaseModuleActivity screen, String method, Object... args) throws Exception {
        return answer(screen.webView, method, args);
    }

    /** The last script the page was given. */
    static String script(BaseModuleActivity screen) {
        return PageCalls.lastScript(screen.webView);
    }

    static ShadowActivity.IntentForResult started(android.app.Activity screen, int requestCode) throws Exception {
        // Waits for a start, then takes it off the queue so the next call sees the following
        // start; if the request code differs, the intent's text is the failure message.
        LoadEvents.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(started.intent.toString(), requestCode, started.requestCode);
        return started;
    }

    /** The portal's page follows a link within its site, as the WebView hands it to the client. */
    static void follow(ScriptWebView page, String url) {
        // The page is put on HOME before the link goes to the WebViewClient, and the 600 ms of
        // idle time lets main-thread work posted while handling the link run before the caller
        // looks at the page.
        page.loadUrl(HOME);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Stores anna's credentials the way a login does; leaves her logged out. */
    static void storeCredentials() throws Exception {
        // A one-element array lets the callback set a flag that the waiting lambda can read.
        final boolean[] done = new boolean[1];
        AccountManager accounts = AccountManager.getInstance();
        accounts.username = "anna@example.org";
        accounts.password = "tulip-42";
        accounts.login(RuntimeEnvironment.getApplication(), LoadEvents.group(), new com.dallania.account.LoginCallback() {
            @Override
            public void onResult(boolean loggedIn) {
                done[0] = loggedIn;
            }

            @Override
            public void onFailure() {
            }
        });
        LoadEvents.await(() -> done[0]);
        // Clearing cookies after a successful login drops the session, while AccountManager keeps
        // the username and password.
        CookieHelper.clearCookies();
    }

    @Test
    public void drawerAndTopBar() throws Exception {
        MultinavActivity dashboard = dashboard();
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        // With debugMode off, the groups item is hidden.
        assertFalse(drawer.getMenu().findItem(R.id.groups).isVisible());
        ViewGroup bar = dashboard.findViewById(R.id.acbar);

        bar.getChildAt(2).performClick();
        DrawerLayout layout = dashboard.findViewById(R.id.drawer_layout);
        // The drawer animates, so 40 frames of 20 ms (800 ms in all) are run, with computeScroll
        // on each, before the test checks that it is open.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            layout.computeScroll();
        }
        assertTrue(layout.isDrawerOpen(GravityCompat.START));
        drawer.getMenu().performIdentifierAction(R.id.About, 0);
        // About and login both start with request code 1; the About screen gets the portal's about
        // page as its url extra.
        ShadowActivity.IntentForResult about = started(dashboard, 1);
        assertEquals(MultinavFullscreenWebViewActivity.class.getName(), about.intent.getComponent().getClassName());
        assertEquals("https://portal.client.example/eas/webview/about", about.intent.getStringExtra("url"));
        drawer.getMenu().performIdentifierAction(R.id.login, 0);
        assertEquals(MWCWebLogin.class.getName(), started(dashboard, 1).intent.getComponent().getClassName());

        dashboard.onBackPressed();
        // Back is passed to the page as a call to its onBack function instead of closing the
        // dashboard.
        assertTrue(script(dashboard).contains("window[\"onBack\"]()"));
        bar.getChildAt(0).performClick();
        assertEquals(HOME, script(dashboard));
    }

    @Test
    public void multiGroupModeShowsGroupsAndChangesGroup() throws Exception {
        LoadEvents.login(app, LoadEvents.group());
        LoadEvents events = new LoadEvents();
        // The test waits for the report launch to report "started 0" before it switches to
        // multi-group mode.
        com.dallania.cache.ReportLauncher.launch(app, LoadEvents.group(), new EventNode(141), null, events);
        assertEquals("started 0", events.await());
        AppConfig.getInstance(app).debugMode = true;
        MultinavActivity dashboard = dashboard();
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.groups).isVisible());
        // The top bar's third child holds the title text.
        assertEquals("EAS Academy", ((android.widget.TextView) ((ViewGroup) dashboard.findViewById(R.id.acbar)).getChildAt(2)).getText());
        drawer.getMenu().performIdentifierAction(R.id.groups, 0);
        // The fragment transaction is only carried out once the main Looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentByTag("sg") instanceof GroupSelectFragment);

        // changeGroup 0 is answered true and finishes the dashboard with result code 0x40000,
        // while changeGroup 142 on a new dashboard gives 0x50000 and passes the new group's config
        // in the newconfig bundle extra.
        assertEquals("true", answer(dashboard, "changeGroup", 0));
        assertTrue(dashboard.isFinishing());
        assertEquals(0x40000, shadowOf(dashboard).getResultCode());
        MultinavActivity switching = dashboard();
        assertEquals("true", answer(switching, "changeGroup", 142));
        assertEquals(0x50000, shadowOf(switching).getResultCode());
        assertEquals(142, new GroupConfig(shadowOf(switching).getResultIntent().getBundleExtra("newconfig")).getGroupId());
    }

    @Test
    public void gatewayLinkReachesThePage() throws Exception {
        Intent intent = new Intent(app, MultinavActivity.class);
        Bundle group = new Bundle();
        LoadEvents.group().saveToBundle(group);
        // The group's config travels as intent extras, and the gateway link's data value becomes
        // the first argument of a queued onGateway call.
        intent.putExtras(group).setData(Uri.parse("easacademy://gateway?data=course-7"));
        MultinavActivity dashboard = dashboard(intent);
        ScriptWebView.PendingCall gateway = dashboard.webView.pendingCalls.get(0);
        assertEquals("onGateway", gateway.name);
        assertEquals("course-7", gateway.args[0]);
    }

    @Test
    public void retryReloadsAFailedPage() throws Exception {
        MultinavActivity dashboard = dashboard();
        // Error code -2 for HOME shows the retry layout; the retry button must reload the WebView
        // once and hide the layout again.
        shadowOf(dashboard.webView).getWebViewClient().onReceivedError(dashboard.webView, -2, "offline", HOME);
        View retry = dashboard.findViewById(R.id.multinavRetryLayout);
        assertEquals(View.VISIBLE, retry.getVisibility());
        dashboard.findViewById(R.id.btnMultinavRetry).performClick();
        assertEquals(1, shadowOf(dashboard.webView).getReloadInvocations());
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void moduleAndViewerResultsReachThePage() throws Exception {
        LoadEvents.login(app, LoadEvents.group());
        MultinavActivity dashboard = dashboard();
        call(dashboard, "openModulePoster", 141, 11, 301, 501);
        ShadowActivity.IntentForResult poster = started(dashboard, 2);
        // The poster intent comes back as the result data, and the page then receives
        // onCloseModule with an object containing cm_id 501.
        shadowOf(dashboard).receiveResult(poster.intent, 0x10000, poster.intent);
        assertTrue(script(dashboard).contains("window[\"onCloseModule\"]({"));
        assertTrue(script(dashboard).contains("\"cm_id\":501"));

        call(dashboard, "openSlidesVideo", 141, new JSONArray("[{\"slide_id\": 9101, \"cm_id\": 501, \"c_id\": 301, \"ce_id\": 11}]"));
        ShadowActivity.IntentForResult viewer = started(dashboard, 2);
        assertEquals(MWCViewerActivity.class.getName(), viewer.intent.getComponent().getClassName());
        // The viewer's result carries the scope to move to as an EventNode under scope_info; it
        // reaches the page through onNavigateToScope with ce_id 11.
        Intent result = new Intent(viewer.intent).putExtra("scope_info", new EventNode(141, 11, 2, 301, 501));
        shadowOf(dashboard).receiveResult(viewer.intent, 0x10001, result);
        assertTrue(script(dashboard).contains("window[\"onNavigateToScope\"]({"));
        assertTrue(script(dashboard).contains("\"ce_id\":11"));
    }

    /**
     * Set by startApp and loginWindow, and read by the tests that follow the app's screens through
     * their results.
     */
    private MainActivity main;
    private Intent mainStarted, loginStarted;
    private MultinavActivity appDashboard;

    /** Starts the app with stored credentials and builds the dashboard that MainActivity starts. */
    private void startApp() throws Exception {
        storeCredentials();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts its dashboard with request code 8, and a copy of that intent builds
        // the dashboard the test drives.
        mainStarted = started(main, 8).intent;
        appDashboard = dashboard(new Intent(mainStarted));
    }

    /** Starts the app and opens the login window from its dashboard's drawer. */
    private MWCWebLogin loginWindow() throws Exception {
        startApp();
        ((NavigationView) appDashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.login, 0);
        loginStarted = started(appDashboard, 1).intent;
        // The login window is built from the exact intent the dashboard started.
        return Robolectric.buildActivity(MWCWebLogin.class, loginStarted).setup().get();
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void returnResult(android.app.Activity caller, Intent started, android.app.Activity done) throws Exception {
        // The result code and data are read only after the finished screen has called finish.
        LoadEvents.await(done::isFinishing);
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    @Test
    public void loginWindowExitEndsTheApp() throws Exception {
        MWCWebLogin window = loginWindow();
        // Choosing exit in the login window gives the dashboard result code 0x20000, and handing
        // that on makes MainActivity finish.
        window.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        returnResult(appDashboard, loginStarted, window);
        assertEquals(0x20000, shadowOf(appDashboard).getResultCode());
        returnResult(main, mainStarted, appDashboard);
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginWindowNewGroupOpensItsDashboard() throws Exception {
        AppConfig.getInstance(app).debugMode = true;
        MWCWebLogin window = loginWindow();
        // The login page lives in the LoginFragment inside the window's container.
        ScriptWebView page = ((LoginFragment) window.getSupportFragmentManager().findFragmentById(R.id.loginActivityContainer)).webView;
        // ben, who belongs to group 142, logs in on the window's page and changes to his group
        assertTrue(answer(page, "login", "ben@example.org", "harbour-7").contains("success"));
        // The change to group 142 goes back as 0x50000 from the window to the dashboard, after
        // which MainActivity starts a new dashboard for group 142 with request code 8.
        PageCalls.call(page, SITE, "changeGroup", 142);
        returnResult(appDashboard, loginStarted, window);
        assertEquals(0x50000, shadowOf(appDashboard).getResultCode());
        returnResult(main, mainStarted, appDashboard);
        assertEquals(142, new GroupConfig(started(main, 8).intent.getExtras()).getGroupId());
    }

    @Test
    public void failedLoginRedirectReturnsToTheLoginPage() throws Exception {
        startApp();
        // With a wrong stored password the redirect's login fails, so the dashboard finishes with
        // 0x30000 and MainActivity shows LoginFragment once its Looper runs.
        AccountManager.getInstance().password = "wrong";
        follow(appDashboard.webView, "https://portal.client.example/eas/login?vxc=%2Feas%2Fwebview%2Fcourse");
        returnResult(main, mainStarted, appDashboard);
        assertEquals(0x30000, shadowOf(appDashboard).getResultCode());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.groupActivityContainer) instanceof LoginFragment);
    }

    @Test
    public void loginRedirectLogsInFromStoredCredentials() throws Exception {
        storeCredentials();
        MultinavActivity dashboard = dashboard();
        follow(dashboard.webView, "https://portal.client.example/eas/webview/certificates");
        // A link to a page within the site is loaded as it is.
        assertEquals("https://portal.client.example/eas/webview/certificates", script(dashboard));
        // Hits are counted from here, so only requests made for the login redirect are searched
        // for the login query key.
        int hits = PortalServer.hits().size();
        follow(dashboard.webView, "https://portal.client.example/eas/login?vxc=%2Feas%2Fwebview%2Fcourse%3Fid%3D3");
        // The login URL's vxc parameter holds the percent-encoded target; after logging in from
        // stored credentials, the dashboard loads the decoded target and stays open.
        LoadEvents.await(() -> "https://portal.client.example/eas/webview/course?id=3".equals(script(dashboard)));
        assertTrue(new ArrayList<>(PortalServer.hits()).subList(hits, PortalServer.hits().size()).stream().anyMatch(h -> h.query.containsKey("login")));
        assertFalse(dashboard.isFinishing());
    }
}
