/*
 * Plays a module whose scope holds only slides in StillCompositionActivity. It checks slide
 * loading, sound, the seek bar, the label, the pointer animation, taps, the page spinner, slide
 * reports to the portal and the result returned by Done. Before each test the group logs in, the
 * module's report is loaded through ReportLauncher, the portal's hits are cleared, and every media
 * file descriptor is mapped to one registered sound lasting SOUND_MS. After each test that mapping
 * is reset. open() builds the activity and waits for slide 0's sound, and play() moves the main
 * looper's clock forward.
 */
package com.dallania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallania.LoadEvents;
import com.dallania.account.ChannelSelection;
import com.dallania.cache.ReportLauncher;
import com.dallania.config.EventNode;
import com.dallania.config.GroupConfig;
import com.norvivel.easacademy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import portal.PortalServer;

/**
 * Robolectric runs an endless animator for two cycles only, and runs its frames whenever the main
 * looper idles: after a slide's sound starts, the seek bar and pointer stop at about 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class StillCompositionActivityTest {

    /** The scope a module page's openModuleVideo(141, 11, 301, 502) builds: a module with only slides. */
    private static final EventNode MODULE = new EventNode(141, 11, 1, 301, 502);
    /**
     * Length of every slide sound; play(SOUND_MS) runs a sound to its end, which moves the player
     * to the next slide.
     */
    private static final int SOUND_MS = 4000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final GroupConfig group = LoadEvents.group();
    /**
     * The player under test and its slide strip; open() sets both, and the helpers read them.
     */
    private StillCompositionActivity still;
    private ViewGroup scrollView;

    @Before
    public void loadModuleReport() throws Exception {
        PortalServer.start();
        LoadEvents.login(context, group);
        // openScope loads the module's report before it opens the module.
        LoadEvents events = new LoadEvents();
        ReportLauncher.launch(context, group, MODULE, null, events);
        assertEquals("started 0", events.await());
        // Cleared so that fetched() and slidesReported() see only requests the player makes.
        PortalServer.hits().clear();
        // Robolectric plays registered media only: every slide sound lasts SOUND_MS.
        DataSource.setFileDescriptorTransform((fd, offset) -> "slide sound");
        // Every descriptor the player opens resolves to the same source, registered with a 4000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("slide sound"),
                new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
    }

    @After
    public void resetSounds() {
        // Removes the descriptor transform so media in later tests is not mapped to the slide
        // sound.
        DataSource.reset();
    }

    private static Intent launchIntent(Context context, GroupConfig group) {
        Bundle extras = new Bundle();
        // The scope goes in as a Serializable extra, and the group is written into the same
        // bundle.
        extras.putSerializable("scope", MODULE);
        group.saveToBundle(extras);
        return new Intent(context, StillCompositionActivity.class).putExtras(extras);
    }

    /** Starts the player with the intent and waits for the first slide's sound. */
    private void open(Intent intent) throws Exception {
        still = Robolectric.buildActivity(StillCompositionActivity.class, intent).setup().get();
        // The slide frame's first child is the strip that receives taps and holds the slide views.
        scrollView = (ViewGroup) ((ViewGroup) still.findViewById(R.id.slideFrame)).getChildAt(0);
        awaitSound(0);
    }

    private void awaitSound(int slide) throws Exception {
        // True only once that slide's sound has been started and is playing, so callers can act
        // straight after.
        LoadEvents.await(() -> still.lastSoundSlide == slide && still.player.isPlaying());
    }

    private static void play(long millis) {
        // Moves the paused main looper forward by millis, running the callbacks that fall due,
        // such as sound completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Spinner pageSpinner() {
        ViewGroup controls = (ViewGroup) still.findViewById(R.id.mediaplaybacklayout);
        // The page spinner is the last child of the playback controls.
        return (Spinner) controls.getChildAt(controls.getChildCount() - 1);
    }

    /** A tap at this fraction of the slide strip's width. */
    private void tap(float fraction) {
        // For example, 0.1 on a 1000-pixel-wide strip taps at x 100; y is always 100.
        float x = scrollView.getWidth() * fraction;
        long now = SystemClock.uptimeMillis();
        scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
        // A down and an up 50 ms apart make a single short tap.
        scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100, 0));
    }

    private ArrowView pointer(int slide) {
        // The strip's first child holds the slide views in order; the pointer is the ArrowView
        // among a slide's children, or null if the slide has none.
        ViewGroup view = (ViewGroup) ((ViewGroup) scrollView.getChildAt(0)).getChildAt(slide);
        for (int i = 0; i < view.getChildCount(); i++)
            if (view.getChildAt(i) instanceof ArrowView) return (ArrowView) view.getChildAt(i);
        return null;
    }

    private static int icon(View button) {
        // The resource the background was created from tells the play icon apart from the pause
        // icon.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    private static List<String> fetched() {
        List<String> paths = new ArrayList<>();
        // Iterates over a copy, so hits recorded during the loop do not disturb it.
        for (PortalServer.Hit hit : new ArrayList<>(PortalServer.hits())) paths.add(hit.path);
        return paths;
    }

    private static List<String> slidesReported() {
        List<String> slides = new ArrayList<>();
        // Each form posted to log carries the reported slide in i, counted from 1, so slide 0 is
        // reported as 1.
        for (Map<String, String> form : PortalServer.posted("log")) slides.add(form.get("i"));
        return slides;
    }

    @Test
    public void playsTheSlidesOfAStillModule() throws Exception {
        // Starts from the module page in the full-screen window, so openModuleVideo is reached
        // through the page's bridge.
        Intent pageIntent = launchIntent(context, group).setClass(context, MultinavFullscreenWebViewActivity.class)
                .putExtra("url", "https://portal.client.example/eas/webview/module/502");
        MultinavFullscreenWebViewActivity page =
                Robolectric.buildActivity(MultinavFullscreenWebViewActivity.class, pageIntent).setup().get();
        // The page load is finished by hand before the bridge is called directly.
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, page.webView.getUrl());
        page.bridge.openModuleVideo(null, 141L, 11L, 301L, 502L);
        LoadEvents.await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // Module screens are started for a result with request code 2.
        assertEquals(2, started.requestCode);
        open(started.intent);

        // The first slide's image and sound came from the portal; its sound plays, reported as slide 1.
        assertTrue(fetched().containsAll(List.of("/files/slides/s1.png", "/files/sounds/s1.wav")));
        LoadEvents.await(() -> !slidesReported().isEmpty());
        assertEquals("1", slidesReported().get(0));

        // The seek bar, the label, the pointer (key frame 10 from 1 s) and the icon followed the sound.
        int position = still.seekBar.getProgress();
        // The sound has played past 1 s, and the bar never runs ahead of the player.
        assertTrue(position >= 1000 && position <= still.player.getCurrentPosition());
        // The label shows whole seconds and slide 1 of 2; for example, 1500 ms gives 000:01
        // 001/002.
        assertEquals(String.format("000:%02d 001/002", position / 1000),
                ((TextView) still.findViewById(R.id.mediaLabel)).getText().toString());
        ArrowView arrow = pointer(0);
        // Pointer key frames are 100 ms apart, so 1500 ms is frame 15.
        assertEquals(Math.round(position / 100f), arrow.frame.index);
        assertEquals(300f, arrow.frame.getMatrix()[2], 0f);
        assertEquals(1.0, arrow.frame.opacity, 0);
        View playPause = still.findViewById(R.id.mediaPlayPause);
        assertEquals(android.R.drawable.ic_media_pause, icon(playPause));

        // Pause and play again.
        playPause.performClick();
        assertFalse(still.player.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(playPause));
        playPause.performClick();
        assertTrue(still.player.isPlaying());

        // The end of the sound moves to the second slide, whose files load and whose sound plays.
        play(SOUND_MS);
        awaitSound(1);
        // The spinner follows to the second page.
        assertEquals(1, pageSpinner().getSelectedItemPosition());
        assertTrue(fetched().containsAll(List.of("/files/slides/s2.png", "/files/sounds/s2.wav")));
        LoadEvents.await(() -> slidesReported().contains("2"));

        // Taps at the left and right quarters and the page spinner change slides.
        tap(0.1f);
        awaitSound(0);
        tap(0.9f);
        awaitSound(1);
        // Choosing page 0 in the spinner also restarts slide 0's sound.
        pageSpinner().setSelection(0);
        awaitSound(0);

        // Done returns 0x10000 and the page hears that the module closed.
        still.findViewById(R.id.mediaPlaybackDone).performClick();
        ShadowActivity shadow = shadowOf(still);
        assertTrue(still.isFinishing());
        assertEquals(0x10000, shadow.getResultCode());
        // Handing Done's result to the page makes it load a script that calls onCloseModule with
        // cm_id 502.
        shadowOf(page).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        String js = shadowOf(page.webView).getLastLoadedUrl();
        assertTrue(js, js.contains("onCloseModule") && js.contains("\"cm_id\":502"));
    }

    @Test
    public void pagesStayWithinTheSlidesAndNoStatsWithoutASelection() throws Exception {
        // With no user selected, slides still play, but nothing is posted to log, as checked
        // below.
        ChannelSelection.current.userId = 0;
        open(launchIntent(context, group));

        tap(0.1f);
        // A left tap on the first slide stays on slide 0.
        assertEquals(0, pageSpinner().getSelectedItemPosition());
        play(SOUND_MS);
        awaitSound(1);
        // On the last slide, neither a right tap nor the end of its sound moves past slide 1.
        tap(0.9f);
        play(SOUND_MS);
        assertEquals(1, pageSpinner().getSelectedItemPosition());
        tap(0.1f);
        awaitSound(0);
        assertTrue(slidesReported().isEmpty());

        // the second slide, hidden while its image decodes again, stays empty
        SlideView second = (SlideView) ((ViewGroup) scrollView.getChildAt(0)).getChildAt(1);
        // The second slide must be ready and hold its pointer before it is shown and hidden.
        LoadEvents.await(() -> second.ready && pointer(1) != null);
        second.setSlideVisible(true);
        second.setSlideVisible(false);
        // Real time passes for the decode, then a looper step runs what was posted back; the
        // hidden slide must not regain its pointer.
        Thread.sleep(500);
        play(100);
        assertNull(pointer(1));
    }

    @Test
    public void aModuleMissingFromTheCacheClosesTheScreen() throws Exception {
        Intent intent = launchIntent(context, group);
        // Module 999 is not the module whose report was loaded before the test.
        intent.putExtra("scope", new EventNode(141, 11, 1, 301, 999));
        ActivityController<StillCompositionActivity> controller =
                Robolectric.buildActivity(StillCompositionActivity.class, intent).create();
        // The player finishes during create, so only create is run before the check.
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
