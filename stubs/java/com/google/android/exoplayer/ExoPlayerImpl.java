/*
 * Stand-in for ExoPlayer 1.x's player (the library is not served); nothing is decoded or output.
 * On its own thread it registers and prepares the renderers' sample sources and enables the first
 * track each renderer handles; while playing it reads one sample per renderer every 10 ms and moves
 * the position to the earliest sample time the renderers have reached, until every track reports
 * END_OF_STREAM. Listeners are called on the Looper of the thread that made the player.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.FutureTask;

final class ExoPlayerImpl implements ExoPlayer {

    private final Handler eventHandler;
    private final HandlerThread thread;
    private final Handler handler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    private final MediaFormatHolder formatHolder = new MediaFormatHolder();
    private final SampleHolder sampleHolder = new SampleHolder();
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private volatile int state = STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile long positionUs;

    private final Runnable work = new Runnable() {
        @Override
        public void run() {
            doSomeWork();
        }
    };

    ExoPlayerImpl() {
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        thread = new HandlerThread("ExoPlayerImpl:Handler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public long getCurrentPosition() {
        return positionUs / 1000;
    }

    @Override
    public void prepare(final TrackRenderer... renderers) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ExoPlayerImpl.this.renderers = renderers;
                for (TrackRenderer renderer : renderers) {
                    renderer.reader = renderer.source.register();
                }
                setState(STATE_PREPARING);
                doSomeWork();
            }
        });
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        notifyState(state);
        handler.post(new Runnable() {
            @Override
            public void run() {
                doSomeWork();
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Listener listener : listeners) {
                            listener.onPlayWhenReadyCommitted();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void seekTo(final long positionMs) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                positionUs = positionMs * 1000;
                for (TrackRenderer renderer : renderers) {
                    if (renderer.track >= 0) {
                        renderer.reader.seekToUs(positionUs);
                        renderer.positionUs = positionUs;
                        renderer.ended = false;
                    }
                }
                if (state == STATE_ENDED) {
                    setState(STATE_BUFFERING);
                }
                doSomeWork();
            }
        });
    }

    @Override
    public void stop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(work);
                for (TrackRenderer renderer : renderers) {
                    if (renderer.track >= 0) {
                        renderer.reader.disable(renderer.track);
                    }
                    renderer.reader.release();
                    renderer.track = -1;
                }
                renderers = new TrackRenderer[0];
                setState(STATE_IDLE);
            }
        });
    }

    @Override
    public void release() {
        // This returns at once, with the stop and the thread's exit only queued on the playback
        // thread; ExoPlayer 1.x's release blocks until its playback thread has released
        // everything.
        stop();
        thread.quitSafely();
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        handler.post(message(target, messageType, message));
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        FutureTask<Void> task = new FutureTask<Void>(message(target, messageType, message), null);
        if (Looper.myLooper() == thread.getLooper()) {
            task.run();
        } else if (handler.post(task)) {
            try {
                task.get();
            } catch (Exception e) {
                // the message was delivered or the player is gone
            }
        }
    }

    private Runnable message(final ExoPlayerComponent target, final int messageType, final Object message) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    target.handleMessage(messageType, message);
                } catch (ExoPlaybackException e) {
                    reportError(e);
                }
            }
        };
    }

    private void doSomeWork() {
        handler.removeCallbacks(work);
        try {
            if (state == STATE_PREPARING) {
                for (TrackRenderer renderer : renderers) {
                    if (!renderer.reader.prepare(positionUs)) {
                        renderer.reader.maybeThrowError();
                        handler.postDelayed(work, 10);
                        return;
                    }
                }
                for (TrackRenderer renderer : renderers) {
                    enableTrack(renderer);
                }
                setState(STATE_READY);
            }
            if (!playWhenReady || (state != STATE_READY && state != STATE_BUFFERING)) {
                return;
            }
            boolean read = false;
            long earliestUs = Long.MAX_VALUE;
            for (TrackRenderer renderer : renderers) {
                if (renderer.track >= 0 && !renderer.ended) {
                    read |= readSample(renderer);
                }
                if (renderer.track >= 0 && !renderer.ended) {
                    earliestUs = Math.min(earliestUs, renderer.positionUs);
                }
            }
            if (earliestUs == Long.MAX_VALUE) {
                setState(STATE_ENDED);
                return;
            }
            // The position moves only to the sample times read so far; ExoPlayer 1.x advances it
            // from a media clock while playing, so here it need not keep pace with real time.
            positionUs = earliestUs;
            // READY here only means that some renderer read something in this pass; ExoPlayer 1.x
            // chooses between ready and buffering from whether its renderers are ready to render.
            setState(read ? STATE_READY : STATE_BUFFERING);
            handler.postDelayed(work, 10);
        } catch (IOException e) {
            reportError(new ExoPlaybackException(e));
        }
    }

    private void enableTrack(TrackRenderer renderer) {
        for (int i = 0; i < renderer.reader.getTrackCount(); i++) {
            if (renderer.handlesTrack(renderer.reader.getFormat(i))) {
                renderer.track = i;
                renderer.positionUs = positionUs;
                renderer.reader.enable(i, positionUs);
                return;
            }
        }
    }

    private boolean readSample(TrackRenderer renderer) {
        SampleSource.SampleSourceReader reader = renderer.reader;
        reader.continueBuffering(renderer.track, positionUs);
        long discontinuityUs = reader.readDiscontinuity(renderer.track);
        if (discontinuityUs != SampleSource.NO_DISCONTINUITY) {
            renderer.positionUs = discontinuityUs;
        }
        if (sampleHolder.data != null) {
            sampleHolder.data.clear();
        }
        int result = reader.readData(renderer.track, positionUs, formatHolder, sampleHolder);
        if (result == SampleSource.FORMAT_READ) {
            renderer.onFormat(formatHolder.format);
        } else if (result == SampleSource.SAMPLE_READ) {
            renderer.positionUs = sampleHolder.timeUs;
        } else if (result == SampleSource.END_OF_STREAM) {
            renderer.ended = true;
        }
        return result != SampleSource.NOTHING_READ;
    }

    /**
     * The renderers stay enabled and their readers registered until stop is called; ExoPlayer 1.x
     * also disables and resets its renderers when it reports a playback error.
     */
    private void reportError(final ExoPlaybackException error) {
        handler.removeCallbacks(work);
        setState(STATE_IDLE);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            notifyState(state);
        }
    }

    private void notifyState(final int state) {
        final boolean playWhenReady = this.playWhenReady;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }
}
