/*
 * Stand-in for ExoPlayer 1.x's MediaFormatHolder (the library is not served).
 */
package com.google.android.exoplayer;

public final class MediaFormatHolder {

    public MediaFormat format;
}
