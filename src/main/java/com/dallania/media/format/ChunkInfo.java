/*
 * Describes one media chunk: its track, rational start/end/base times, keyframe flag and byte
 * range.
 */
package com.dallania.media.format;

import com.dallania.math.Rational;

public final class ChunkInfo {
    // metadata
    public Rational startTime, endTime;
    public Rational baseTime = null;
    public boolean keyframe;
    public int track;

    // data
    public long offset, size;
}
