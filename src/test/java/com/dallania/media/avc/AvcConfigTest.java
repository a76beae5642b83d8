/*
 * Parses a fixed avcC record and checks the reported NAL length size, and that each of its two NAL
 * units comes back prefixed with the four-byte start code 0, 0, 0, 1.
 */
package com.dallania.media.avc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AvcConfigTest {

    @Test
    public void parsesSpsAndPpsWithStartCodes() {
        byte[] avcC = {1, 0x42, (byte) 0xc0, 0x1e, (byte) 0xfd, (byte) 0xe1, 0, 3, 0x67, 0x42, 0x1e, 1, 0, 2,
                0x68, (byte) 0xce};

        AvcConfig.NalConfig config = AvcConfig.parse(avcC);

        assertEquals(2, config.nalLengthSize);
        assertEquals(2, config.nalUnits.size());
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0x1e}, config.nalUnits.get(0));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce}, config.nalUnits.get(1));
    }
}
