/*
 * Stand-in for ExoPlayer 1.x's MediaCodecVideoTrackRenderer (the library is not served): takes
 * the first video track and reports its size; no codec is run and the surface is not drawn on.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener {

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source, "video/");
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    void onFormat(final MediaFormat format) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onVideoSizeChanged(format.width, format.height, format.rotationDegrees,
                            format.pixelWidthHeightRatio);
                }
            });
        }
    }
}
