/*
 * Plain mutable record describing one track: a type code, codec MIME type and init data, audio
 * channels and rate, video size, timescale, duration and enabled state.
 */
package com.dallania.media.format;

import com.dallania.math.Rational;

import java.util.List;

public final class Sample {
	public static int TYPE_VIDEO = 1;
	public static int TYPE_AUDIO = 2;
	public static int TYPE_TEXT = 3;
	public static int TYPE_METADATA = 4;

	public boolean empty;
	public int channelCount;
	public boolean enabled;
	public long sampleRate;
	public long trackId;
	public long timescale;
	public int trackType;
	public String mimeType;
	public List<byte[]> initData;
	public int height;
	public int width;
	public Object codecConfig;
	public Rational duration;
}
