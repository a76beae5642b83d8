package com.dallania.download;

import static com.dallania.media.MediaTestSupport.CLIP;
import static com.dallania.media.MediaTestSupport.clipUrl;
import static com.dallania.media.MediaTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadSessionTest {

    @Test
    public void fetchesAByteRangeFromAFileAsAChunk() throws Exception {
        final List<Chunk> chunks = new ArrayList<Chunk>();
        final boolean[] finished = {false};
        DownloadTask.DownloadConfig config = new DownloadTask.DownloadConfig();
        config.url = clipUrl();
        config.ranges.add(new DownloadTask.ByteRange(36, 4));

        new DownloadSession().start(config, new DownloadTask.DownloadListener() {
            @Override
            public void onFinished() {
                finished[0] = true;
            }

            @Override
            public void onChunk(Chunk chunk) {
                chunks.add(chunk);
            }

            @Override
            public void onError(DownloadException ex) {
                throw new AssertionError(ex);
            }
        });
        idleUntil(() -> finished[0]);

        assertTrue(finished[0]);
        assertEquals(1, chunks.size());
        assertEquals(36, chunks.get(0).start);
        assertEquals(CLIP.length(), chunks.get(0).totalSize);
        assertArrayEquals("moov".getBytes(), chunks.get(0).data);
    }
}
