/*
 * Stand-in for ExoPlayer 1.x's AudioCapabilities (the library is not served): the stand-in audio
 * renderer plays nothing, so the capabilities carry no values.
 */
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilities {

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
