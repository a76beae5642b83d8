/*
 * Plays windows of the test clip through ExoPlayer, first as one StreamSampleSource and then as
 * two sources joined by a MultiSampleExtractor, recording the player position on every poll. Each
 * test checks that playback reaches STATE_ENDED, that the position never moves backward, and that
 * the last position falls just short of the expected end of the timeline. The extractor test also
 * collects the messages the extractor posts to a main-Looper handler when playback moves from one
 * clip to the next.
 */
package com.dallania.media.format;

import static com.dallania.media.MediaTestSupport.clipUrl;
import static com.dallania.media.MediaTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dallania.math.Rational;
import com.dallania.math.RationalPair;
import com.dallania.media.format.mp4.Mp4Source;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioCapabilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiSampleExtractorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Mp4Source source = new Mp4Source();
    private final List<Long> positionsMs = new ArrayList<Long>();
    private final List<Message> clipChanges = new ArrayList<Message>();
    /**
     * Last playback state reported by the player listener, read after polling stops.
     */
    private int state;

    @Before
    public void openClip() throws Exception {
        source.open(clipUrl(), "test");
        // Clips can only be cut once the source has a sample stream and at least one sample time.
        idleUntil(() -> source.getSampleStream() != null && source.getSampleTimes().size() > 0);
    }

    /**
     * Milliseconds become rationals over 1000, so span(1000, 1000) is a start of 1000/1000 and a
     * length of 1000/1000.
     */
    private static RationalPair span(long startMs, long durationMs) {
        return new RationalPair(new Rational(startMs, 1000), new Rational(durationMs, 1000));
    }

    private StreamSampleSource clip(long startMs, long durationMs) throws Exception {
        TrackReader reader = source.getSampleStream();
        StreamSampleSource clip = new StreamSampleSource(reader, context, span(startMs, durationMs), clipUrl(), "test");
        reader.flush();
        return clip;
    }

    /** Plays to the end, noting the position between steps; checks it never goes back. */
    private void play(SampleSource sampleSource) throws Exception {
        // Two renderers, one for video and one for audio, are both fed from the same sample
        // source.
        final ExoPlayer player = ExoPlayer.Factory.newInstance(2);
        player.addListener(new ExoPlayer.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                state = playbackState;
            }

            @Override
            public void onPlayWhenReadyCommitted() {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Any playback error fails the test at once.
                throw new AssertionError(error);
            }
        });
        player.prepare(new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT, 1, 0,
                null, null, -1), new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT, null,
                true, null, null, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC));
        player.setPlayWhenReady(true);
        // List.add always returns true, so the condition only waits for STATE_ENDED while logging
        // one position per poll; idleUntil gives up after 1000 polls, which is why the state is
        // asserted again below.
        idleUntil(() -> positionsMs.add(player.getCurrentPosition()) && state == ExoPlayer.STATE_ENDED);
        player.release();

        assertEquals(ExoPlayer.STATE_ENDED, state);
        for (int i = 1; i < positionsMs.size(); i++) {
            assertTrue(positionsMs.toString(), positionsMs.get(i) >= positionsMs.get(i - 1));
        }
    }

    private long lastPositionMs() {
        return positionsMs.get(positionsMs.size() - 1);
    }

    @Test
    public void streamSampleSourcePlaysItsWindowFromZero() throws Exception {
        play(clip(1000, 1000));

        // The clip covers 1000 to 2000 ms of the file but plays from zero, so the last position
        // must stay under its 1000 ms length rather than land near 2000.
        assertTrue(positionsMs.toString(), lastPositionMs() >= 800 && lastPositionMs() < 1000);
    }

    @Test
    public void extractorPlaysTwoClipsOnOneTimelineAndPostsTheChange() throws Exception {
        MultiSampleExtractor extractor = new MultiSampleExtractor(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Android recycles a message once it has been dispatched, so a copy is kept.
                clipChanges.add(Message.obtain(msg));
            }
        });
        // The two clips sit back to back on the timeline, at 0 ms and at 1000 ms.
        extractor.addSource(clip(0, 1000), span(0, 1000), span(0, 1000));
        extractor.addSource(clip(1000, 1000), span(1000, 1000), span(1000, 1000));

        play(extractor);

        // Playback spans both clips, so the last position falls between 1800 and 2000 ms, and
        // exactly one change message is posted, carrying what 99, arg1 1 and the extractor itself.
        assertTrue(positionsMs.toString(), lastPositionMs() >= 1800 && lastPositionMs() < 2000);
        assertEquals(1, clipChanges.size());
        assertEquals(99, clipChanges.get(0).what);
        assertEquals(1, clipChanges.get(0).arg1);
        assertSame(extractor, clipChanges.get(0).obj);
    }
}
