/*
 * Stand-in for ExoPlayer 1.x's MediaFormat (the library is not served): the 17-value form that
 * StreamSampleSource builds, and the copy with a subsample offset that MultiSampleExtractor makes.
 */
package com.google.android.exoplayer;

import java.util.List;

/**
 * This stub has no equals or hashCode, unlike ExoPlayer 1.x, whose formats compare by their
 * fields, so two of these formats are equal only when they are the same object.
 */
public final class MediaFormat {

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final int maxInputSize;
    public final long durationUs;
    public final int width;
    public final int height;
    public final int rotationDegrees;
    public final float pixelWidthHeightRatio;
    public final int channelCount;
    public final int sampleRate;
    public final String language;
    public final long subsampleOffsetUs;
    public final List<byte[]> initializationData;
    public final boolean adaptive;
    public final int maxWidth;
    public final int maxHeight;

    public MediaFormat(String trackId, String mimeType, int bitrate, int maxInputSize, long durationUs, int width,
            int height, int rotationDegrees, float pixelWidthHeightRatio, int channelCount, int sampleRate,
            String language, long subsampleOffsetUs, List<byte[]> initializationData, boolean adaptive,
            int maxWidth, int maxHeight) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.maxInputSize = maxInputSize;
        this.durationUs = durationUs;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
        this.subsampleOffsetUs = subsampleOffsetUs;
        // A null list is kept as null here, whereas ExoPlayer 1.x stores an empty list in its
        // place.
        this.initializationData = initializationData;
        this.adaptive = adaptive;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public MediaFormat copyWithSubsampleOffsetUs(long subsampleOffsetUs) {
        return new MediaFormat(trackId, mimeType, bitrate, maxInputSize, durationUs, width, height,
                rotationDegrees, pixelWidthHeightRatio, channelCount, sampleRate, language, subsampleOffsetUs,
                initializationData, adaptive, maxWidth, maxHeight);
    }
}
