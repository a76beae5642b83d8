/*
 * Stand-in for ExoPlayer 1.x's DrmSessionManager (the library is not served): a parameter type of
 * the audio renderer's constructor; no DRM is handled.
 */
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {
}
