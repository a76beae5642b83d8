package com.dallania.model;

import com.dallania.math.Rational;
import com.dallania.math.RationalPair;

import java.net.URI;

/**
 * One media element of a report: its kind, address, byte size and time range.
 */
public final class MediaRef {
    public int type;
    public URI uri;
    public int size;
    /**
     * Start and duration; both 0/0 when the report gives no time range.
     */
    public RationalPair range = new RationalPair(new Rational(0, 0), new Rational(0, 0));

    public static final class MediaType {
        public static final int image = 1;
        public static final int audio = 2;
        public static final int video = 3;
        public static final int IMAGE = image;
        public static final int ITEM = image;
        public static final int SOUND = audio;
        public static final int VIDEO = video;
    }
}
