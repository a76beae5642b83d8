/*
 * Holds one scene's place in playback: its scene position, its span in the shared loader's source,
 * its slot on the joined timeline and a watched flag; compareTo orders entries by ascending
 * position.
 */
package com.dallania.ui.viewer;

import com.dallania.math.Rational;
import com.dallania.math.RationalPair;
import com.dallania.model.MediaRef;

public final class PlaylistEntry implements Comparable {
    int position;
    int segmentIndex;
    boolean watched;

    MediaRef mediaRef;
    int trackIndex;
    RationalPair span;
    RationalPair timeRange;

    PlaybackLoader loader;

    public PlaylistEntry(PlaybackLoader loader, int position) {
        this.loader = loader;
        this.position = position;

        watched = false;

        // A denominator of 0 marks the span as unset until the loader fills it.
        span = new RationalPair(new Rational(0L, 0), new Rational(0L, 0));
        timeRange = new RationalPair(new Rational(0L, 0), new Rational(0L, 0));
    }

    public int compareTo(Object other) {
        // Orders by position.
        return position - ((PlaylistEntry) other).position;
    }
}
