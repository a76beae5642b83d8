/*
 * Plays a storyboard's scenes back to back as one timeline on a two-renderer ExoPlayer. The
 * constructor turns each scene into a PlaylistEntry, sharing one PlaybackLoader per distinct
 * source URI, and then calls initialize, which starts asynchronous format loads. Every load
 * callback, whether success or error, bumps loadedCount and calls initialize again. Once
 * loadedCount equals the number of loaders, initialize lays the entries end to end, feeds each
 * source span into the shared MultiSampleExtractor and prepares video and audio renderers on it.
 * Item changes come back as message 99 from that extractor, and thresholdPercent decides whether
 * an item can be sought to only after enough of the one before it was watched.
 */
package com.dallania.ui.viewer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.dallania.config.WeakHandler;
import com.dallania.math.Rational;
import com.dallania.math.RationalPair;
import com.dallania.media.format.MediaFormats;
import com.dallania.media.format.MultiSampleExtractor;
import com.dallania.media.format.StreamSampleSource;
import com.dallania.media.format.TrackReader;
import com.dallania.model.AttributedList;
import com.dallania.model.MediaRef;
import com.dallania.model.OrderedList;
import com.dallania.model.Region;
import com.dallania.model.Scene;
import com.dallania.model.Stage;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public final class PlaybackController implements ExoPlayer.Listener {
    private Context context;
    private ArrayList<Object> pendingItems;
    private Surface surface;
    /**
     * Entries in timeline order; after preparation only the entries kept by initialize remain, so
     * indexes here are list indexes, not scene positions.
     */
    ArrayList<PlaylistEntry> items;
    /**
     * Index into items of the entry now playing, set by seeks and by extractor messages.
     */
    int currentIndex = 0;
    /**
     * Order of an OrderedList storyboard, used as trackIndex for scenes that are not Regions.
     */
    private int streamIndex;
    /**
     * Single extractor shared by both renderers; every loaded entry's source span is added to it.
     */
    MultiSampleExtractor chunkQueue;
    ExoPlayer exoPlayer;
    MediaCodecVideoTrackRenderer videoRenderer;
    /**
     * One loader per distinct source URI, in creation order; its size is the count loadedCount
     * must reach before preparation.
     */
    ArrayList<PlaybackLoader> sources;
    /**
     * Number of loader callbacks received so far, errors included.
     */
    int loadedCount;
    /**
     * Set once, when initialize builds the timeline; seeks and readiness checks fail before that.
     */
    boolean prepared;
    /**
     * When false, every item change reported by the extractor pauses the player.
     */
    boolean playWhenReady;
    private Handler handler;
    private String userAgent;
    /**
     * Percent of the previous item that must be played before the next counts as ready; 0 turns
     * the gating off and marks items watched as soon as they are entered or sought to.
     */
    double thresholdPercent = 0.0;
    private MediaFormats currentFormat = null;

    ArrayList<PlayerCallback> listeners;

    interface PlayerCallback {
        void onItemsLoaded();
        void onPlayerStateChanged(int playbackState);
        void onVideoSizeChanged(int width, int height, float pixelRatio);
        void onItemChanged(int position);
    }

    /**
     * When remove is false and nothing is prepared yet, the surface is only stored. initialize
     * hands it over once videoRenderer exists.
     */
    public void setSurface(Surface surfaceParam, boolean remove) {
        surface = surfaceParam;

        if (!remove) {
            if (videoRenderer != null) {
                exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            }
        } else if (videoRenderer != null) {
            // The blocking send waits until the renderer has handled the message, so the caller
            // knows the renderer holds the new value before it goes on.
            exoPlayer.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
    }

    /**
     * Acts on the player directly and leaves the playWhenReady field, read on item changes, as it
     * was.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    public PlaybackController(Context context, AttributedList storyboard, String userAgent) {
        this.context = context;

        // Two renderers, matching the video and audio renderers passed to prepare in initialize.
        exoPlayer = ExoPlayer.Factory.newInstance(2);
        sources = new ArrayList<>();
        prepared = false;
        playWhenReady = true;
        this.userAgent = userAgent;

        if(storyboard instanceof OrderedList) {
            streamIndex = ((OrderedList) storyboard).order;
        }

        // Created before chunkQueue because the extractor is given this handler to post its
        // messages to.
        handler = new PlayerMessageHandler(this);

        chunkQueue = new MultiSampleExtractor(handler);
        loadedCount = 0;

        items = new ArrayList<>();
        listeners = new ArrayList<>();

        // Runs the first initialize call, which starts the loads, or prepares at once when there
        // are no loaders.
        buildItems(storyboard);
    }

    /**
     * Reaches the controller through reference and drops the message when that yields null.
     */
    private static final class PlayerMessageHandler extends WeakHandler<PlaybackController> {
        public PlayerMessageHandler(PlaybackController owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            PlaybackController controller = reference.get();

            if (controller == null) {
                return;
            }

            switch (msg.what) {
                // arg1 is the list index of the entry now playing; messages whose obj is not
                // chunkQueue are ignored.
                case 99:
                    if (msg.obj == controller.chunkQueue) {
                        int newPosition = msg.arg1;

                        if (!controller.playWhenReady) {
                            controller.setPlayWhenReady(false);
                        }

                        // With no threshold, the entry being left counts as watched however much
                        // of it played.
                        if (controller.currentIndex >= 0) {
                            PlaylistEntry leavingItem = controller.items.get(controller.currentIndex);

                            if (controller.thresholdPercent == 0.0d && leavingItem != null) {
                                leavingItem.watched = true;
                            }
                        }

                        // Out-of-range indexes leave currentIndex unchanged. Listeners get the
                        // entry's scene position, not its list index; once initialize drops
                        // entries the two can differ.
                        if (newPosition >= 0 && newPosition < controller.items.size()) {
                            controller.currentIndex = newPosition;
                            PlaylistEntry enteringItem = controller.items.get(newPosition);

                            if (enteringItem != null) {
                                for (PlayerCallback listener : controller.listeners) {
                                    listener.onItemChanged(enteringItem.position);
                                }
                            }
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Reuses the loader of any already built entry whose source URI compares equal, so scenes cut
     * from the same file share one load; only new loaders are added to sources.
     */
    private PlaybackLoader findOrCreateSource(MediaRef source) {
        PlaybackLoader sourceLoader = null;
        for (PlaylistEntry item : items) {
            if (source.uri.compareTo(item.loader.source.uri) == 0) {
                sourceLoader = item.loader;
                break;
            }
        }

        if (sourceLoader == null) {
            sourceLoader = new PlaybackLoader(source, context);
            sources.add(sourceLoader);
        }

        return sourceLoader;
    }

    /**
     * For each scene the source defaults to the Stage's own source and is replaced by the scene's
     * video source when it has one.
     */
    private void buildItems(AttributedList storyboard) {
        int itemsCount = storyboard.size();

        for (int sceneIndex = 0; sceneIndex < itemsCount; sceneIndex++) {
            MediaRef source = null;
            if (storyboard instanceof Stage) {
                source = ((Stage) storyboard).source;
            }

            Scene scene = (Scene) storyboard.get(sceneIndex);
            if (scene.sources.size() > 0) {
                MediaRef candidate = scene.getSource(MediaRef.MediaType.VIDEO);

                if (candidate != null) {
                    source = candidate;
                }
            }

            PlaylistEntry item = new PlaylistEntry(findOrCreateSource(source), sceneIndex);
            item.mediaRef = scene.getSource(MediaRef.MediaType.ITEM);
            item.trackIndex = (scene instanceof Region) ? ((Region) scene).module : streamIndex;
            // The span starts as the source's range and is filled in after loading when its start
            // is unset.
            item.span = source.range;

            // Region numbers count from 1, so the segment index is number minus 1; other scenes
            // use their index in the storyboard.
            if (scene instanceof Region) {
                item.segmentIndex = ((Region) scene).number - 1;
            } else {
                item.segmentIndex = sceneIndex;
            }

            items.add(item);
        }

        initialize();
    }

    /**
     * Not ready before preparation; always ready with no threshold; otherwise ready when the entry
     * before it is watched, with the first entry always ready.
     */
    private boolean isItemReady(PlaylistEntry item) {
        boolean ready = false;
        if (!prepared) {
            ready = false;
        } else {
            if (thresholdPercent == 0.0d) {
                ready = true;
            } else {
                if (item == null) {
                    ready = false;
                } else {
                    // An entry not in items gives previousIndex -2 and so counts as ready, like
                    // the first entry.
                    int previousIndex = items.indexOf(item) - 1;
                    if (previousIndex < 0) {
                        ready = true;
                    } else {
                        PlaylistEntry previousItem = items.get(previousIndex);

                        // Only the playing entry's progress is measured here. With
                        // thresholdPercent 80, 45000 played of 50000 gives a ratio of 90, above
                        // 80, so the previous entry becomes watched and this one is ready.
                        if (previousIndex == currentIndex) {
                            double watchedRatio = getCurrentPosition() * 100.0 / ((double) getCurrentItemDuration());

                            if (watchedRatio > thresholdPercent) {
                                previousItem.watched = true;
                            }
                        }

                        ready = previousItem.watched;
                    }
                }
            }
        }

        return ready;
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        for (PlayerCallback listener : listeners) {

        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    /**
     * Forwards only the playback state; the player's playWhenReady flag is not passed on.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (PlayerCallback listener : listeners) {
            listener.onPlayerStateChanged(playbackState);
        }
    }

    /**
     * Adds the entry's timeline start, taken as a numerator over 1000, to startTime;
     * seekToPosition passes the result's numerator to seekTo, which takes milliseconds.
     */
    final Rational getItemStartTime(long startTime, int index) {
        PlaylistEntry item = (PlaylistEntry) this.items.get(index);
        Rational start = new Rational(startTime + item.timeRange.first.withDenominator(1000L).numerator, 1000);
        return start;
    }

    /**
     * Positions here are 1-based while entry positions are 0-based scene indexes: {1, 3} marks the
     * entries for scenes 0 and 2. Positions with no entry are skipped.
     */
    public void markItemsSeen(int[] positions) {
        for (int itemSeen : positions) {
            for (PlaylistEntry item : items) {
                if(item.position == itemSeen - 1) {
                    item.watched = true;
                    break;
                }
            }
        }
    }

    /**
     * Throws when items is empty, since currentIndex starts at 0.
     */
    public PlaylistEntry getCurrentItem() {
        return items.get(currentIndex);
    }

    /**
     * Picks the first entry whose position is at least positionToSeek, so a scene dropped by
     * initialize resolves to the next kept one; kept positions 0, 2, 3 and a request for 1 land on
     * position 2.
     */
    public boolean seekToPosition(int positionToSeek) {
        if(!prepared) {
            return false;
        }

        PlaylistEntry item = null;

        int seekIndex = 0;
        while(seekIndex < items.size()) {
            if(items.get(seekIndex).position >= positionToSeek) {
                item = items.get(seekIndex);
                break;
            }

            seekIndex++;
        }

        if(seekIndex == -1) {
            return false;
        }

        // When no entry qualifies, the loop ends with seekIndex equal to items.size(), which is
        // rejected here.
        if(seekIndex >= items.size() || seekIndex < 0) {
            return false;
        }

        // Refuses entries still gated by thresholdPercent.
        if(!isItemReady(item)) {
            return false;
        }

        Rational seekPosition = getItemStartTime(0, seekIndex);
        exoPlayer.seekTo(seekPosition.numerator);
        // currentIndex is set at once rather than waiting for the extractor's message 99.
        currentIndex = seekIndex;

        if(thresholdPercent == 0.0d) {
            item.watched = true;
        }

        return true;
    }

    /**
     * Length of the current entry's timeline slot as a numerator over 1000, matching the player's
     * millisecond clock.
     */
    public long getCurrentItemDuration() {
        return items.get(currentIndex).timeRange.second.withDenominator(1000).numerator;
    }

    /**
     * Player clock minus the current entry's start gives time into the current entry; a clock of
     * 12500 in an entry starting at 10000 gives 2500.
     */
    public long getCurrentPosition() {
        long absoluteTime = exoPlayer.getCurrentPosition();
        return new Rational(absoluteTime - items.get(currentIndex).timeRange.first.withDenominator(1000).numerator, 1000).withDenominator(1000).numerator;
    }

    /**
     * Called from the constructor and from every load callback. The preparing branch runs once,
     * when every loader has answered, guarded by prepared; any other call requests loads for
     * entries whose loader is not already loading.
     */
    void initialize() {
        if(loadedCount == sources.size() && !prepared) {
            prepared = true;

            if(exoPlayer != null) {
                ArrayList<PlaylistEntry> filteredItems = new ArrayList<>();

                for (PlaylistEntry item : items) {
                    if(!item.loader.ready) {
                        filteredItems.add(item);
                    }
                }

                items = filteredItems;

                int itemsCount = items.size();
                pendingItems = new ArrayList<>();

                // Entries are laid end to end: each timeRange starts where the previous ended and
                // lasts the entry's span length, so lengths 10 and 5 give slots starting at 0 and
                // 10. The first start takes the first length's denominator.
                Rational accumulated = null;
                for(int i = 0; i < itemsCount; i = i + 1) {
                    PlaylistEntry item = items.get(i);
                    RationalPair span = item.span;

                    if (accumulated == null) {
                        accumulated = new Rational(0L, span.second.denominator);
                    }

                    RationalPair timeRange = new RationalPair(accumulated, span.second);
                    item.timeRange = timeRange;
                    accumulated = accumulated.add(timeRange.second);

                    TrackReader reader = item.loader.getFormatInfo();

                    if (reader != null) {
                        try {
                            // Reads the entry's span from its source URL and maps it onto the
                            // entry's timeline slot in the shared extractor.
                            StreamSampleSource sampleSource = new StreamSampleSource(reader, context, span, item.loader.source.uri.toURL(), userAgent);

                            RationalPair outputSpan = timeRange;
                            chunkQueue.addSource(sampleSource, span, outputSpan);
                        } catch (MalformedURLException e) {
                        }

                        // Flushed after use whether or not the source was added.
                        reader.flush();
                    }

                    // With no threshold this holds as soon as there are two entries, since
                    // prepared is already true, so the first entry is marked watched.
                    if(items.size() > 1 && isItemReady(items.get(1))) {
                        items.get(0).watched = true;
                    }
                }

                // Reads from chunkQueue, scales to fit, and reports size changes to every
                // listener.
                videoRenderer = new MediaCodecVideoTrackRenderer(context, chunkQueue, MediaCodecSelector.DEFAULT,
                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0, handler, new MediaCodecVideoTrackRenderer.EventListener() {
                    @Override
                    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelRatio) {
                        for (PlayerCallback listener : listeners) {
                            listener.onVideoSizeChanged(width, height, pixelRatio);
                        }
                    }
                }, -1);

                if(exoPlayer != null) {
                    MediaCodecAudioTrackRenderer mainRenderer = new MediaCodecAudioTrackRenderer(chunkQueue, MediaCodecSelector.DEFAULT,
                            null, true, handler, null, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
                    // Sends whatever surface setSurface stored, which may still be null.
                    exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
                    // Order matches the two renderers requested from the factory.
                    exoPlayer.prepare(new TrackRenderer[]{videoRenderer, mainRenderer});
                }

                // Playback starts whatever the playWhenReady field holds.
                exoPlayer.setPlayWhenReady(true);
                exoPlayer.addListener(this);

                // Only listeners added before this point hear onItemsLoaded; when there are no
                // loaders this runs inside the constructor, before any can be added.
                for (PlayerCallback listener : listeners) {
                    listener.onItemsLoaded();
                }
            }
        } else {
            for (PlaylistEntry item : items) {
                if(!item.loader.loading) {
                    item.loader.getFormatInfoAsync(new PlaybackLoader.LoadCallback() {
                        @Override
                        public void onLoaded(PlaybackLoader loaded) {
                            loadedCount += 1;

                            List<Rational> segments = loaded.segments;

                            for (PlaylistEntry item : items) {
                                if(item.loader != loaded) {
                                    continue;
                                }

                                // Span without a start: take start and length from the loaded segments
                                if(item.span.first.denominator == 0 && loaded.segments.size() > 0) {
                                    // introductionCount shifts past the loader's leading segments.
                                    // With segments 0, 12, 30, a total of 45 and no introduction,
                                    // segmentIndex 1 gives start 12 and length 18; segmentIndex 2
                                    // has no next segment, so it ends at the total: start 30,
                                    // length 15.
                                    int index = item.segmentIndex + item.loader.introductionCount;

                                    Rational start = segments.get(index);
                                    Rational end = null;

                                    if(segments.size() > index + 1) {
                                        end = segments.get(index + 1);
                                    }

                                    if(end == null) {
                                        Rational total = loaded.format.getDuration();
                                        end = total;
                                    }

                                    if(start != null && end != null) {
                                        Rational duration = end.subtract(start);
                                        item.span = new RationalPair(start, duration);
                                    }
                                } else if (item.span.first.denominator != 0 && item.span.second.numerator != 0) {

                                } else {
                                    // Otherwise a missing length comes from track 0's duration,
                                    // and a missing start becomes 0 over that duration's
                                    // denominator.
                                    TrackReader reader = loaded.getFormatInfo();

                                    Rational potentialDuration;
                                    if (item.span.second.numerator == 0) {
                                        potentialDuration = reader.readTrackInfo(0).duration;
                                    } else {
                                        potentialDuration = item.span.second;
                                    }

                                    Rational startSpan = item.span.first;
                                    if (item.span.first.denominator == 0) {
                                        startSpan = new Rational(0, potentialDuration.denominator);
                                    }

                                    item.span = new RationalPair(startSpan, potentialDuration);

                                    reader.flush();
                                }
                            }

                            // Checks again whether every loader has answered.
                            initialize();
                        }

                        @Override
                        public void onError() {
                            // A failed load still counts, so it does not hold up preparation of
                            // the others.
                            loadedCount += 1;
                            initialize();
                        }
                    }, userAgent);
                }
            }
        }
    }
}
