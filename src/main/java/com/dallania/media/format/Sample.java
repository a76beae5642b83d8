package com.dallania.media.format;

import com.dallania.math.Rational;

import java.util.List;

public final class Sample {
	/**
	 * These type codes are mutable statics, not constants, so they cannot serve as switch case
	 * labels.
	 */
	public static int TYPE_VIDEO = 1;
	public static int TYPE_AUDIO = 2;
	public static int TYPE_TEXT = 3;
	public static int TYPE_METADATA = 4;

	public boolean endOfStream;
	public int type;
	public boolean keyFrame;
	public long timeUs;
	public long positionUs;
	public long durationUs;
	public int sampleFlags;
	public String mimeType;
	public List<byte[]> dataBuffers;
	public int offset;
	public int size;
	public Object extra;
	public Rational format;
}
