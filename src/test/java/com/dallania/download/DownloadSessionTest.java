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

import portal.PortalServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadSessionTest {
    private final List<Chunk> chunks = new ArrayList<Chunk>();
    private final List<Object> ends = new ArrayList<Object>();

    private void fetch(URL url, DownloadTask.ByteRange... ranges) throws Exception {
        DownloadTask.DownloadConfig config = new DownloadTask.DownloadConfig();
        config.url = url;
        for (DownloadTask.ByteRange range : ranges)
            config.ranges.add(range);
        new DownloadSession().start(config, new DownloadTask.DownloadListener() {
            @Override
            public void onFinished() {
                ends.add("finished");
            }

            @Override
            public void onChunk(Chunk chunk) {
                chunks.add(chunk);
            }

            @Override
            public void onError(DownloadException ex) {
                ends.add(ex);
            }
        });
        idleUntil(() -> !ends.isEmpty());
    }

    @Test
    public void fetchesAByteRangeFromAFileAndOverHttpAsAChunk() throws Exception {
        PortalServer.start();
        for (URL url : new URL[] {clipUrl(), new URL("https://portal.client.example/files/media/clip.mp4")}) {
            chunks.clear();
            ends.clear();
            fetch(url, new DownloadTask.ByteRange(36, 4));
            assertEquals("finished", ends.get(0));
            assertEquals(1, chunks.size());
            assertEquals(36, chunks.get(0).start);
            assertEquals(CLIP.length(), chunks.get(0).totalSize);
            assertArrayEquals("moov".getBytes(), chunks.get(0).data);
        }
    }

    @Test
    public void aReplyThatIsNotTheAskedRangeIsAnError() throws Exception {
        PortalServer.start();
        // Two ranges: the server answers with the whole file instead.
        fetch(new URL("https://portal.client.example/files/media/clip.mp4"),
                new DownloadTask.ByteRange(36, 4), new DownloadTask.ByteRange(100, 4));
        assertTrue(ends.get(0) instanceof DownloadException);
    }
}
