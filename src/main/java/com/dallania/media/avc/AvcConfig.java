/*
 * Converts an AVC decoder configuration record into its SPS and PPS NAL units, each prefixed with
 * a four-byte start code, and reports the NAL length field size. A three-byte length size yields
 * null.
 */
package com.dallania.media.avc;

import java.util.ArrayList;
import java.util.List;

public final class AvcConfig {
	public static final class NalConfig {
		public List<byte[]> nalUnits;
		public int nalLengthSize;
	}

	public static NalConfig parse(byte[] data) {
		// The low two bits of byte 4 hold the length size minus one, so 0b11 gives 4.
		int nalLengthSize = (data[4] & 3) + 1;
		if (nalLengthSize == 3) {
			return null;
		} else {
			List<byte[]> nalUnits = new ArrayList<byte[]>();
			// The low five bits of byte 5 count the SPS entries.
			int spsCount = data[5] & 31;
			int offset = 6;
			// each unit gets an Annex B start code prefix
			byte[] startCode = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 1};

			// sequence parameter sets
			for (int i = 0; i < spsCount; ++i) {
				int high = data[offset] & 255;
				++offset;
				int low = data[offset] & 255;
				++offset;
				// Lengths are 16-bit big-endian: bytes 0x01 0x2C give 300, so the unit takes 304
				// bytes.
				int length = high << 8 | low;
				byte[] unit = new byte[length + 4];
				System.arraycopy(startCode, 0, unit, 0, 4);
				System.arraycopy(data, offset, unit, 4, length);
				nalUnits.add(unit);
				offset += length;
			}

			byte ppsCount = data[offset];
			++offset;

			// picture parameter sets
			for (int i = 0; i < ppsCount; ++i) {
				int length = data[offset] & 255;
				++offset;
				length = length << 8 | data[offset] & 255;
				++offset;
				byte[] unit = new byte[length + 4];
				System.arraycopy(startCode, 0, unit, 0, 4);
				System.arraycopy(data, offset, unit, 4, length);
				nalUnits.add(unit);
				offset += length;
			}

			NalConfig config = new NalConfig();
			config.nalUnits = nalUnits;
			config.nalLengthSize = nalLengthSize;
			return config;
		}
	}
}
