/*
 * Checks that a download buffer fetching the test clip in chunks gives back the same bytes as the
 * clip file read directly, at several forward seek positions. It also checks that, once everything
 * up to the end position has been read, asking for the available count throws EndOfDataException.
 */
package com.dallania.download;

import static com.dallania.media.MediaTestSupport.CLIP;
import static com.dallania.media.MediaTestSupport.clipUrl;
import static com.dallania.media.MediaTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SeekableDownloadBufferTest {

    private final SeekableDownloadBuffer buffer;
    private final byte[] file;

    /**
     * The buffer and the expected bytes come from the same clip, so any byte range read can be
     * compared with Arrays.copyOfRange of the file.
     */
    public SeekableDownloadBufferTest() throws Exception {
        buffer = new SeekableDownloadBuffer(clipUrl());
        file = Files.readAllBytes(CLIP.toPath());
    }

    /**
     * Fails unless readBytes fills the whole request, so a short read cannot pass as matching
     * data.
     */
    private byte[] read(int size) throws Exception {
        byte[] dst = new byte[size];
        assertEquals(size, buffer.readBytes(dst, size));
        return dst;
    }

    @Test
    public void readsAcrossChunksAndAfterSeeksThenSignalsTheEnd() throws Exception {
        // four chunks of 16 bytes up to the end position 64
        buffer.setEndPosition(64);
        buffer.startAt(0, 16, 10);
        // Waits until all 64 bytes are held; seek(4) then leaves 64 minus 4 = 60 available.
        idleUntil(() -> buffer.available() == 64);

        buffer.seek(4);
        assertEquals(60, buffer.available());
        assertArrayEquals(Arrays.copyOfRange(file, 4, 8), read(4));
        buffer.seek(10);
        assertArrayEquals(Arrays.copyOfRange(file, 10, 30), read(20));

        buffer.seek(60);
        assertEquals(4, buffer.available());
        assertArrayEquals(Arrays.copyOfRange(file, 60, 64), read(4));
        // After the last 4 bytes before position 64 are read, available() must throw rather than
        // return 0.
        try {
            buffer.available();
            throw new AssertionError("no end of data");
        } catch (EndOfDataException expected) {
        }
    }
}
