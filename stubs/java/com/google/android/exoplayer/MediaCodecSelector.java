/*
 * Stand-in for ExoPlayer 1.x's MediaCodecSelector (the library is not served): the stand-in
 * renderers run no codec, so only the default selector exists.
 */
package com.google.android.exoplayer;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
