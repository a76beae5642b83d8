/*
 * Drives DownloadSession over a local file URL and over HTTP from the PortalServer, collecting
 * chunks and end events delivered on the main looper. fetch builds a DownloadConfig from a URL and
 * byte ranges, starts the session and idles the looper until an end event arrives, or until the
 * first chunk arrives when stopping early. Tests cover a ranged read, a read to the end of the
 * file, a reply that does not match the asked ranges, and a stop after the first chunk.
 */
package com.dallania.download;

import static com.dallania.media.MediaTestSupport.CLIP;
import static com.dallania.media.MediaTestSupport.clipUrl;
import static com.dallania.media.MediaTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import portal.PortalServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadSessionTest {
    private final List<Chunk> chunks = new ArrayList<Chunk>();
    /**
     * Holds either "finished" or the DownloadException passed to onError.
     */
    private final List<Object> ends = new ArrayList<Object>();

    private final DownloadSession session = new DownloadSession();
    /**
     * When set, the first chunk posts a stop, and fetch waits only for that chunk instead of an
     * end event.
     */
    private boolean stopAfterChunk;

    private void fetch(URL url, DownloadTask.ByteRange... ranges) throws Exception {
        DownloadTask.DownloadConfig config = new DownloadTask.DownloadConfig();
        config.url = url;
        for (DownloadTask.ByteRange range : ranges)
            config.ranges.add(range);
        session.start(config, new DownloadTask.DownloadListener() {
            @Override
            public void onFinished() {
                ends.add("finished");
            }

            @Override
            public void onChunk(Chunk chunk) {
                chunks.add(chunk);
                // Posting at the front of the queue makes stop run before the download's messages
                // still waiting on the looper, such as onFinished.
                if (stopAfterChunk)
                    new Handler(Looper.getMainLooper()).postAtFrontOfQueue(session::stop);
            }

            @Override
            public void onError(DownloadException ex) {
                ends.add(ex);
            }
        });
        if (stopAfterChunk)
            Thread.sleep(500); // the download has ended on its thread, its messages wait
        // Waits on the main looper until an end event arrives, or until the first chunk arrives
        // when stopping early.
        idleUntil(() -> !ends.isEmpty() || (stopAfterChunk && !chunks.isEmpty()));
    }

    @Test
    public void fetchesAByteRangeFromAFileAndOverHttpAsAChunk() throws Exception {
        PortalServer.start();
        // Both URL schemes must give the same result for the same range.
        for (URL url : new URL[] {clipUrl(), new URL("https://portal.client.example/files/media/clip.mp4")}) {
            chunks.clear();
            ends.clear();
            fetch(url, new DownloadTask.ByteRange(36, 4));
            assertEquals("finished", ends.get(0));
            assertEquals(1, chunks.size());
            // A chunk carries its start offset and the size of the whole file, not only its own
            // length.
            assertEquals(36, chunks.get(0).start);
            assertEquals(CLIP.length(), chunks.get(0).totalSize);
            assertArrayEquals("moov".getBytes(), chunks.get(0).data);

            // a length of -1 reads to the end of the file
            chunks.clear();
            ends.clear();
            fetch(url, new DownloadTask.ByteRange(36, -1));
            assertEquals("finished", ends.get(0));
            assertEquals(CLIP.length() - 36, chunks.get(0).data.length);
        }
    }

    @Test
    public void aReplyThatIsNotTheAskedRangeIsAnError() throws Exception {
        PortalServer.start();
        // Two ranges: the server answers with the whole file instead.
        fetch(new URL("https://portal.client.example/files/media/clip.mp4"),
                new DownloadTask.ByteRange(36, 4), new DownloadTask.ByteRange(100, 4));
        // The whole file is not what was asked for, so the download ends with a DownloadException.
        assertTrue(ends.get(0) instanceof DownloadException);
    }

    @Test
    public void stoppingAfterTheFirstChunkCancelsTheDownload() throws Exception {
        stopAfterChunk = true;
        fetch(clipUrl(), new DownloadTask.ByteRange(36, 4));
        // Runs the looper a further 300 ms; since no end event is delivered, stop dropped the
        // messages that were still queued.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1, chunks.size());
        assertTrue(ends.isEmpty());
        // a session that never started has nothing to release
        new DownloadSession().release();
    }
}
