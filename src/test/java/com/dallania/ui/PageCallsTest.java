/*
 * Drives the dashboard page's native calls and checks what each one produces: its answer, a toast,
 * a started activity, a layout change or a download. Each test builds a new dashboard with
 * dashboard(). call(...) sends a named call from the page and returns the id its answer is keyed
 * by. answer(...) or PageCalls.answer gives back the JSON the page received. The portal server
 * starts once for the class, and after each test the shared AppConfig's debugMode is set back to
 * false so one test's setting cannot leak into the next.
 */
package com.dallania.ui;

import static com.dallania.ui.DashboardTest.answer;
import static com.dallania.ui.DashboardTest.call;
import static com.dallania.ui.PageCalls.dashboard;
import static com.dallania.ui.DashboardTest.json;
import static com.dallania.ui.DashboardTest.script;
import static com.dallania.ui.DashboardTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;

import com.dallania.LoadEvents;
import com.dallania.config.AppConfig;
import com.dallania.loader.CookieHelper;
import com.dallania.ui.viewer.MWCViewerActivity;
import com.norvivel.easacademy.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    /**
     * The Robolectric application, used here for system services, permissions and storing a group.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startPortal() throws Exception {
        // Started once for the whole class rather than before each test; the login and download
        // calls reach it.
        PortalServer.start();
    }

    @After
    public void singleGroup() {
        // Resets the AppConfig singleton, which outlives a single test.
        AppConfig.getInstance(app).debugMode = false;
    }

    @Test
    public void plainCallsAnswer() throws Exception {
        // A group is saved before the dashboard is built, so getActiveGroups has one to report,
        // here 141.
        LoadEvents.group().saveGroup(app);
        MultinavActivity dashboard = dashboard();
        // Answers are JSON text: strings come back quoted, while numbers and booleans come back
        // bare.
        assertEquals("\"hi\"", answer(dashboard, "echo", "hi"));
        call(dashboard, "alert", "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("[[141]]", answer(dashboard, "getActiveGroups"));
        assertEquals("2", answer(dashboard, "getReachabilityStatus"));
        // 142 is not the saved group 141, and changing to it answers false.
        assertEquals("false", answer(dashboard, "changeGroup", 142));

        // asyncTimeout answers only after the given 300 ms; the returned id is what the later
        // answer is keyed by.
        String id = call(dashboard, "asyncTimeout", 300);
        // While the main looper has not advanced, no resolve script for this id has reached the
        // page.
        assertFalse(script(dashboard).contains("resolve(\"" + id + "\""));
        // Moving the paused main looper forward by exactly the requested 300 ms runs the delayed
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("null", json(PageCalls.answer(dashboard.webView, id)));
    }

    @Test
    public void vibrateFollowsTheRinger() throws Exception {
        MultinavActivity dashboard = dashboard();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // In silent mode the vibrate call leaves the vibrator alone, so no pattern is recorded.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        call(dashboard, "vibrate", Arrays.asList(0, 200, null, 200));
        assertNull(shadowOf(vibrator).getPattern());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // With ringer mode vibrate the pattern is played, and its null entry becomes 0: [0, 200,
        // null, 200] is recorded as {0, 200, 0, 200}.
        call(dashboard, "vibrate", Arrays.asList(0, 200, null, 200));
        assertArrayEquals(new long[] {0, 200, 0, 200}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void loginCalls() throws Exception {
        // Credentials are stored, but no session exists yet, so isLogin first answers invalid.
        DashboardTest.storeCredentials();
        MultinavActivity dashboard = dashboard();
        assertEquals("\"invalid\"", answer(dashboard, "isLogin"));
        // A padded address with a wrong password is refused.
        assertEquals("\"invalid\"", answer(dashboard, "login", " anna@example.org ", "wrong"));
        // requestLogin logs in with the stored credentials and succeeds.
        assertEquals("\"success\"", answer(dashboard, "requestLogin"));
        // Dropping the cookies removes the session requestLogin made, so the next login has to
        // make its own.
        CookieHelper.clearCookies();
        assertEquals("\"success\"", answer(dashboard, "login", "anna@example.org", "tulip-42"));
        assertEquals("\"success\"", answer(dashboard, "isLogin"));
        // After a successful login the dashboard stays open, unlike the case in the next test.
        assertFalse(dashboard.isFinishing());
    }

    @Test
    public void requestLoginWithoutCredentialsReturnsToLogin() throws Exception {
        MultinavActivity dashboard = dashboard();
        // With no stored credentials, requestLogin answers invalid and the dashboard finishes with
        // result code 0x30000.
        assertEquals("\"invalid\"", answer(dashboard, "requestLogin"));
        assertTrue(dashboard.isFinishing());
        assertEquals(0x30000, shadowOf(dashboard).getResultCode());
    }

    @Test
    public void windowsAndModulesOpen() throws Exception {
        LoadEvents.login(app, LoadEvents.group());
        MultinavActivity dashboard = dashboard();
        call(dashboard, "openURLExtern", "https://example.org/guide.pdf");
        // The second argument of started is the request code the call is expected to use: -1 here,
        // 1 for the web window, 2 for modules.
        Intent external = started(dashboard, -1).intent;
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.org/guide.pdf", external.getDataString());
        call(dashboard, "openWindowURL", "https://portal.client.example/eas/webview/news");
        // openWindowURL opens the full-screen web window for a result and passes the address in
        // the url extra.
        ShadowActivity.IntentForResult window = started(dashboard, 1);
        assertEquals(MultinavFullscreenWebViewActivity.class.getName(), window.intent.getComponent().getClassName());
        assertEquals("https://portal.client.example/eas/webview/news", window.intent.getStringExtra("url"));

        // Both module calls take 141, 11, 301 and the module id 501; the video call opens the
        // video viewer and the poster call opens the poster screen.
        call(dashboard, "openModuleVideo", 141, 11, 301, 501);
        assertEquals(MWCViewerActivity.class.getName(), started(dashboard, 2).intent.getComponent().getClassName());
        call(dashboard, "openModulePoster", 141, 11, 301, 501);
        assertEquals(EPosterCompositionActivity.class.getName(), started(dashboard, 2).intent.getComponent().getClassName());
    }

    /**
     * Runs with the sw600dp qualifier so the dashboard uses its tablet layout, which has both a
     * browse pane and a content pane.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void splitWindowSharesTheTabletScreen() throws Exception {
        MultinavActivity dashboard = dashboard();
        View browse = dashboard.findViewById(R.id.multinavBrowseLayout);
        View content = dashboard.findViewById(R.id.multinavContentLayout);
        // splitWindow 1 shows the content pane and divides the row by weights 4 to 9, browse to
        // content; splitWindow 0 hides the content pane again.
        call(dashboard, "splitWindow", 1);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(4f, ((LinearLayout.LayoutParams) browse.getLayoutParams()).weight, 0);
        assertEquals(9f, ((LinearLayout.LayoutParams) content.getLayoutParams()).weight, 0);
        call(dashboard, "splitWindow", 0);
        assertEquals(View.GONE, content.getVisibility());
    }

    @Test
    public void downloadFileAsksThenDownloadsWithTheSessionAndOpens() throws Exception {
        LoadEvents.login(app, LoadEvents.group());
        MultinavActivity dashboard = dashboard();
        String url = "https://portal.client.example/files/slides/s1.png";
        // downloadFile first asks for storage permission; the page's answer comes only after the
        // permission result.
        String id = call(dashboard, "downloadFile", url);
        ShadowActivity.PermissionsRequest asked = shadowOf(dashboard).getLastRequestedPermission();
        assertTrue(asked.requestCode >= 0);
        // The permission is granted on the shadow app as well as reported in the result, so later
        // permission checks also see it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // DeviceHttps is switched on only around the permission result and switched off in
        // finally, so it does not carry into other tests.
        DeviceHttps.set(true);
        try {
            dashboard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            // The page hears true once permission is granted, before the user has confirmed the
            // download.
            assertEquals("true", json(PageCalls.answer(dashboard.webView, id)));
        } finally {
            DeviceHttps.set(false);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog's message ends with the file size on its own line, here 816B for
        // the served image.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\n816B"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work reach the download manager.
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download is enqueued, and its id is read back by querying the shadow
        // manager.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor enqueued = downloads.query(new DownloadManager.Query());
        enqueued.moveToFirst();
        long download = enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(download);
        assertEquals(url, shadowOf(request).getUri().toString());
        // The request must carry the portal's session cookie, so the file is fetched with the
        // logged-in session.
        boolean session = false;
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
            session |= header.first.equals("Cookie") && header.second.contains("PORTALSESSION=");
        }
        assertTrue(session);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marking the request successful and broadcasting completion for its id makes the
        // dashboard open the file.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file opens with a view intent of type image/png that points at the download's
        // destination.
        assertEquals("image/png", open.getType());
        assertEquals(shadowOf(request).getDestination(), open.getData());
    }
}
