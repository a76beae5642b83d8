/*
 * Stand-in for ExoPlayer 1.x's TrackRenderer (the library is not served): a renderer holds the
 * sample source it reads, the track it took and how far it got; the stand-in player does the
 * reading, and nothing is decoded or output.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    final SampleSource source;
    private final String mimeTypePrefix;
    SampleSource.SampleSourceReader reader;
    int track = -1;
    long positionUs;
    boolean ended;

    TrackRenderer(SampleSource source, String mimeTypePrefix) {
        this.source = source;
        this.mimeTypePrefix = mimeTypePrefix;
    }

    boolean handlesTrack(MediaFormat format) {
        return format.mimeType != null && format.mimeType.startsWith(mimeTypePrefix);
    }

    void onFormat(MediaFormat format) {
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
