/*
 * Drives the video viewer activity under Robolectric against a local PortalServer. Before each
 * test the app logs in; a dashboard page's script web view then calls openModuleVideo or
 * openSlidesVideo, and the intent that call starts is used to build MWCViewerActivity, which is
 * held until its PlaybackController reports prepared. The fields viewer, view and player are
 * filled by open (or by the retry test's own wait), so the helpers that read them need it to have
 * run first. Helpers find views by predicate, step the main looper clock while the player's own
 * thread runs, and fake drags, flings and option taps.
 */
package com.dallania.ui.viewer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallania.LoadEvents;
import com.dallania.cache.ReportLauncher;
import com.dallania.config.EventNode;
import com.dallania.config.GroupConfig;
import com.dallania.ui.AskForumDialog;
import com.dallania.ui.MultinavActivity;
import com.dallania.ui.PageCalls;
import com.dallania.ui.ScriptWebView;
import com.google.android.exoplayer.ExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MWCViewerActivityTest {

    /**
     * Arguments to openModuleVideo; 141 is the group id MainActivityTest expects, and 11, 301 and
     * 501 are the event, conf and module ids of the EventNode built in
     * aboutConfirmedReturnsTheSlidesScope.
     */
    private static final Object[] MODULE_VIDEO = {141, 11, 301, 501};
    /**
     * Arguments to openSlidesVideo: the group id, then one map per slide, each on the same module,
     * conf and event ids as MODULE_VIDEO.
     */
    private static final Object[] SLIDES = {141, List.of(
            Map.of("slide_id", 9101, "cm_id", 501, "c_id", 301, "ce_id", 11),
            Map.of("slide_id", 9102, "cm_id", 501, "c_id", 301, "ce_id", 11))};
    /** A slide between the two whose video is missing: its entry leaves the timeline. */
    private static final Object[] SLIDES_AND_A_MISSING_VIDEO = {141, List.of(
            Map.of("slide_id", 9101, "cm_id", 501, "c_id", 301, "ce_id", 11),
            Map.of("slide_id", 9201, "cm_id", 502, "c_id", 301, "ce_id", 11),
            Map.of("slide_id", 9102, "cm_id", 501, "c_id", 301, "ce_id", 11))};

    private final Context context = RuntimeEnvironment.getApplication();
    private final GroupConfig group = LoadEvents.group();
    /**
     * Set by open; view is the viewer's VideoPlayerView and player the controller it owns, both
     * read by the helpers below.
     */
    private ActivityController<MWCViewerActivity> viewer;
    private VideoPlayerView view;
    private PlaybackController player;

    @Before
    public void logIn() throws Exception {
        // The portal has to run before login, which talks to it, so each test starts logged in to
        // the group LoadEvents gives.
        PortalServer.start();
        LoadEvents.login(context, group);
    }

    /**
     * Depth first, root before children, returning the first match or null; for a view that is not
     * a ViewGroup the loop stops at once, so only the view itself is tested.
     */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    static View button(View root, String text) {
        // contentEquals compares the label's characters, since getText gives a CharSequence that
        // need not be a String.
        return find(root, v -> v instanceof Button && text.contentEquals(((Button) v).getText()));
    }

    /** Runs the main looper 10 ms of clock at a time (the player's thread keeps that clock) until done. */
    static void until(Callable<Boolean> done) throws Exception {
        // At most 2000 slices, so 20 s of looper time; the 3 ms sleep gives the player's thread
        // real time between slices, and the final check fails with "timed out" if the condition
        // never held.
        for (int i = 0; i < 2000 && !done.call(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(3);
        }
        assertTrue("timed out", done.call());
    }

    /** A module page on the group's site calls the native method; returns the intent it starts. */
    private Intent pageCall(String method, Object... args) throws Exception {
        MultinavActivity page = PageCalls.dashboard(null);
        // The first ScriptWebView in the dashboard's window makes the call, and the activity it
        // starts is awaited on that dashboard.
        ScriptWebView web = (ScriptWebView) find(page.getWindow().getDecorView(), v -> v instanceof ScriptWebView);
        PageCalls.call(web, "portal.client.example", method, args);
        ShadowActivity shadow = shadowOf(page);
        LoadEvents.await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Both native methods used here start the viewer with request code 2.
        assertEquals(2, started.requestCode);
        return started.intent;
    }

    /** Starts the viewer and waits, without moving the clock, until its player is prepared. */
    private void open(Intent intent) throws Exception {
        viewer = Robolectric.buildActivity(MWCViewerActivity.class, intent).setup();
        // The lambda assigns view as it searches, so when the wait ends view already holds the
        // viewer's VideoPlayerView.
        LoadEvents.await(() -> (view = (VideoPlayerView) find(viewer.get().getWindow().getDecorView(),
                v -> v instanceof VideoPlayerView)) != null && view.player.prepared);
        player = view.player;
    }

    private long position() {
        // ExoPlayer's position in milliseconds; after a move to the second slide the tests expect
        // 1000, the start of its range.
        return player.exoPlayer.getCurrentPosition();
    }

    private void option(int value) {
        // Clicks each top-bar entry whose value matches; a value with no entry clicks nothing and
        // fails no check here.
        for (QualityPickerView.OptionEntry entry : view.topBar.options)
            if (entry.value == value) entry.button.performClick();
    }

    /** Pauses with the play/pause button once playing, and lets the player's thread end its step. */
    private void pause() throws Exception {
        // The wait makes the click turn playback off rather than on; the first ImageButton in the
        // bottom bar is taken as play/pause.
        until(() -> view.bottomBar.player.isPlaying());
        find(view.bottomBar, v -> v instanceof ImageButton).performClick();
        assertFalse(player.exoPlayer.getPlayWhenReady());
        // blockingSendMessage returns only after the playback thread has handled the message, so
        // the step it was in has finished before the caller reads the position.
        player.exoPlayer.blockingSendMessage(player.videoRenderer, 0, null);
    }

    /** Drags the seek bar to this thousandth of the item; the seek follows 500 ms later. */
    private void drag(int progress) throws Exception {
        SeekBar bar = (SeekBar) find(view.bottomBar, v -> v instanceof SeekBar);
        // The listener is called directly with fromUser true, as a user drag would; drag(900) on a
        // one-second slide leads to position 900 once the 500 ms have run on the looper clock.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void fling(float dx) {
        // Down at x 300, a move halfway and up at 300 + dx 20 ms later; a negative dx such as -600
        // is a leftward swipe, which the tests use for the next slide, a positive one for the
        // previous.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 100, 0));
    }

    private static List<Map<String, String>> logs() {
        // A copy, so records posted while a caller iterates do not change its list.
        return new ArrayList<>(PortalServer.posted("log"));
    }

    /** The last slide statistics record for this slide posted after the first `from` ones. */
    private static Map<String, String> slideLog(int from, String slide) {
        // Key i holds the slide number; records before index from belong to earlier steps, and
        // null comes back when none matched.
        List<Map<String, String>> logs = logs();
        Map<String, String> found = null;
        for (Map<String, String> log : logs.subList(from, logs.size()))
            if (slide.equals(log.get("i"))) found = log;
        return found;
    }

    @Test
    public void moduleVideoPlaysItsSlidesFromTheClipAndReportsThem() throws Exception {
        // Counted before opening, so slideLog skips records posted by earlier tests.
        int logged = logs().size();
        open(pageCall("openModuleVideo", MODULE_VIDEO));

        // the module's slides, spanning the clip's chapters Part and End, one after the other
        assertEquals(2, player.items.size());
        // The second item starts at 1 s of the clip, 1000 in thousandths.
        assertEquals(1000, player.items.get(1).timeRange.first.withDenominator(1000).numerator);
        // the video's size, read from the clip, shows the surface
        View surface = find(view, v -> v instanceof SurfaceView);
        until(() -> ((View) surface.getParent()).getVisibility() == View.VISIBLE);
        until(() -> player.currentIndex == 1);
        until(() -> player.exoPlayer.getPlaybackState() == ExoPlayer.STATE_ENDED);
        // Playback ends past 1800 ms, inside the second item that starts at 1000.
        assertTrue(position() > 1800);

        // slide 1 at the start, then slide 2 after it, in one session
        until(() -> slideLog(logged, "2") != null);
        Map<String, String> second = slideLog(logged, "2");
        assertEquals("1", second.get("o"));
        assertEquals(second.get("sid"), slideLog(logged, "1").get("sid"));
    }

    @Test
    public void limitedNavigationReachesTheNextSlideOnlyOnceThisOneIsWatched() throws Exception {
        open(pageCall("openModuleVideo", MODULE_VIDEO));
        // The next-slide button, found by its one-character label.
        View next = button(view.bottomBar, "\u276F");

        // While the first slide is not yet watched, neither the button nor a fling moves on.
        next.performClick();
        fling(-600);
        assertEquals(0, player.currentIndex);

        // After a drag to 900 of the first slide's 1000 ms the same button moves to index 1, at
        // position 1000.
        pause();
        drag(900);
        until(() -> position() == 900);
        next.performClick();
        assertEquals(1, player.currentIndex);
        until(() -> position() == 1000);
    }

    @Test
    public void subtitlesShowTheCueForThePositionAndCcTogglesThem() throws Exception {
        open(pageCall("openModuleVideo", MODULE_VIDEO));
        TextView cue = (TextView) find(view.subtitleView, v -> v instanceof TextView);
        pause();

        // Positions 600 and 100 of the first slide pick two different cues; the wait re-reads the
        // TextView as the subtitles update.
        drag(600);
        until(() -> "Part one, later".contentEquals(cue.getText()));
        drag(100);
        until(() -> "Part one".contentEquals(cue.getText()));

        // Option 2 hides the subtitle view and a second tap shows it again.
        option(2);
        assertEquals(View.GONE, view.subtitleView.getVisibility());
        option(2);
        assertEquals(View.VISIBLE, view.subtitleView.getVisibility());
    }

    @Test
    public void askForumPostsTheQuestionAndANetworkErrorEnablesItAgain() throws Exception {
        open(pageCall("openModuleVideo", MODULE_VIDEO));
        // Option 5 pauses playback and opens the AskForumDialog taken below as the latest dialog.
        option(5);
        assertFalse(player.exoPlayer.getPlayWhenReady());
        AskForumDialog ask = (AskForumDialog) ShadowDialog.getLatestDialog();
        ask.input.setText("Why?");

        // With the portal down the submit fails; the finally restarts it even if the wait times
        // out, so later steps and tests have a portal.
        PortalServer.stop();
        try {
            ask.submitButton.performClick();
            LoadEvents.await(() -> ask.submitButton.isEnabled());
        } finally {
            PortalServer.start();
        }
        assertTrue(ask.input.isEnabled());
        assertEquals(View.GONE, ask.progress.getVisibility());
        assertEquals(context.getString(com.norvivel.easacademy.R.string.error_network_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Index of the form the second submit posts, so earlier askforum posts are skipped.
        int asked = PortalServer.posted("askforum").size();
        ask.submitButton.performClick();
        LoadEvents.await(() -> !ask.isShowing());
        Map<String, String> form = PortalServer.posted("askforum").get(asked);
        assertEquals("Why?", form.get("forumtext"));
        assertEquals("1", form.get("slideno"));
    }

    @Test
    public void doneClosesTheViewerWithTheDefaultResult() throws Exception {
        open(pageCall("openModuleVideo", MODULE_VIDEO));
        button(view.topBar, "Done").performClick();

        assertTrue(viewer.get().isFinishing());
        assertEquals(0x10000, shadowOf(viewer.get()).getResultCode());
        // The activity goes through pause, stop and destroy before the surface callback, so the
        // player is already released when it runs.
        viewer.pause().stop().destroy();
        // the surface, gone with the window, finds the player released
        view.surfaceDestroyed(((SurfaceView) find(view, v -> v instanceof SurfaceView)).getHolder());
    }

    @Test
    public void networkErrorOffersRetryWhichLoadsTheVideo() throws Exception {
        Intent intent = pageCall("openModuleVideo", MODULE_VIDEO);
        // The portal is down while the viewer is set up, so its load fails and an alert appears;
        // the portal is back before the positive button retries.
        PortalServer.stop();
        AlertDialog dialog;
        try {
            viewer = Robolectric.buildActivity(MWCViewerActivity.class, intent).setup();
            LoadEvents.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        } finally {
            PortalServer.start();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Same wait as open: the retry has to bring up a prepared player.
        LoadEvents.await(() -> (view = (VideoPlayerView) find(viewer.get().getWindow().getDecorView(),
                v -> v instanceof VideoPlayerView)) != null && view.player.prepared);
    }

    @Test
    public void slideControlsMovePlaybackWhenNavigationIsFree() throws Exception {
        open(pageCall("openSlidesVideo", SLIDES));
        // the chapters Part and End, after the clip's Introduction
        assertEquals(1000, player.items.get(0).span.first.withDenominator(1000).numerator);
        assertEquals(2000, player.items.get(1).span.first.withDenominator(1000).numerator);

        pause();
        long paused = position();
        // Half a second of looper time after pausing leaves the position unchanged.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(paused, position());
        // With free navigation a drag to 500 seeks straight to 500 ms of the one-second slide.
        drag(500);
        until(() -> position() == 500);
        // touching the bar and letting go without a move leaves it following playback
        SeekBar bar = (SeekBar) find(view.bottomBar, v -> v instanceof SeekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        // each gesture waits for the slide index it reads, which the seek's message 99 sets again later
        button(view.bottomBar, "\u276F").performClick();
        until(() -> player.currentIndex == 1 && position() == 1000);
        // The bar is back at 0 at the start of the second slide, as it follows playback within the
        // current slide.
        until(() -> bar.getProgress() == 0);
        button(view.bottomBar, "\u276E").performClick();
        until(() -> player.currentIndex == 0 && position() == 0);
        fling(-600);
        until(() -> player.currentIndex == 1 && position() == 1000);
        fling(600);
        until(() -> player.currentIndex == 0 && position() == 0);

        // The play/pause button starts playback again from index 0, so the position moves past 0.
        find(view.bottomBar, v -> v instanceof ImageButton).performClick();
        until(() -> position() > 0);
    }

    @Test
    public void flingsStepOverASlideWhoseVideoIsMissing() throws Exception {
        open(pageCall("openSlidesVideo", SLIDES_AND_A_MISSING_VIDEO));
        // Three slides in, two items out: the slide whose video is missing is dropped, and the
        // second item keeps 2, its place in the slide list.
        assertEquals(2, player.items.size());
        assertEquals(2, player.items.get(1).position);

        pause();
        // Flings go between the two remaining items, 0 to 1 and back, with no stop on the dropped
        // slide.
        fling(-600);
        until(() -> player.currentIndex == 1 && position() == 1000);
        fling(600);
        until(() -> player.currentIndex == 0 && position() == 0);
    }

    @Test
    public void slideStripShowsThumbnailsAndATapSeeks() throws Exception {
        open(pageCall("openSlidesVideo", SLIDES));
        SlideStrip strip = view.bottomBar.slides;
        // Paused first: the clip would end while the thumbnails arrive.
        pause();
        // Both thumbnails must finish loading before the second one's image is checked.
        until(() -> strip.thumbs.get(0).loaded && strip.thumbs.get(1).loaded);
        assertNotNull(strip.thumbs.get(1).image.getDrawable());

        SlideStrip.SlideThumb second = strip.thumbs.get(1);
        // Only an ACTION_UP is sent; the index changes to 1 at once and the position reaches 1000
        // once the seek runs.
        second.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(1, player.currentIndex);
        until(() -> position() == 1000);
    }

    @Test
    public void aboutConfirmedReturnsTheSlidesScope() throws Exception {
        // the module's report, which the page loaded before listing its slides
        LoadEvents events = new LoadEvents();
        // The report for the same ids as the slides must answer started 0 before the viewer opens.
        ReportLauncher.launch(context, group, new EventNode(141, 11, 1, 301, 501), "video", events);
        assertEquals("started 0", events.await());
        open(pageCall("openSlidesVideo", SLIDES));

        // Option 3 asks for confirmation; its Show button ends the viewer with result 0x10001 and
        // the module's EventNode as scope_info.
        option(3);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        button(confirm.getWindow().getDecorView(), "Show").performClick();

        assertEquals(0x10001, shadowOf(viewer.get()).getResultCode());
        Intent result = shadowOf(viewer.get()).getResultIntent();
        EventNode scope = (EventNode) result.getSerializableExtra("scope_info");
        assertEquals("group=141, event=11, ctype=1, conf=301, module=501", scope.toString());
        assertTrue(viewer.get().isFinishing());
    }
}
