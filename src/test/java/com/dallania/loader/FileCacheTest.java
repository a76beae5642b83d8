/*
 * Runs the file cache and the bitmap loader against the local portal stub, counting the portal's
 * requests per path to show that a second load is served from disk. Each test reads the hit count
 * before it starts and compares against it afterward, so hits left by other tests do not matter.
 * Both callbacks append to one shared results list, and the tests index into it in delivery order.
 */
package com.dallania.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.dallania.LoadEvents;
import com.dallania.config.GroupConfig;
import com.dallania.config.UrlBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final GroupConfig group = LoadEvents.group();
    /**
     * Filled by both callbacks in the order results arrive; a null entry means the stream callback
     * was given no data.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startPortal() throws Exception {
        PortalServer.start();
    }

    private static UrlBuilder url(String path) {
        return new UrlBuilder(URI.create("https://portal.client.example" + path));
    }

    /**
     * Counts only hits whose path matches exactly, whatever their query.
     */
    private static int fetches(String path) {
        int count = 0;
        for (PortalServer.Hit hit : PortalServer.hits())
            if (hit.path.equals(path)) count++;
        return count;
    }

    private final StreamCallback streams = new StreamCallback() {
        @Override
        public void onStream(InputStream data) {
            try {
                results.add(data == null ? null : data.readAllBytes());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onProgress(int length, int current) {
        }
    };

    private final BitmapCallback bitmaps = new BitmapCallback() {
        @Override
        public void onBitmapReady(Bitmap result) {
            results.add(result);
        }

        @Override
        public void onSizeKnown(int length, int count) {
        }
    };

    @Test
    public void downloadKeepsTheFileAndReadsItBackFromTheCache() throws Exception {
        String path = "/files/sounds/s2.wav";
        byte[] expected = Files.readAllBytes(new File("stubs/portal" + path).toPath());
        int before = fetches(path);
        // The first download goes to the portal, so the test waits for the callback before it
        // checks the bytes and the cache entry.
        new FileCache().download(context, group, FileCache.slideSoundPrefix, url(path), streams, null);
        LoadEvents.await(() -> results.size() == 1);
        assertArrayEquals(expected, (byte[]) results.get(0));
        assertTrue(FileCache.isCached(context, BitmapHelper.soundKey, url(path)));

        // There is no wait here, so the cached copy must be delivered before download returns;
        // otherwise results.get(1) fails with an index error.
        new FileCache().download(context, group, FileCache.slideSoundPrefix, url(path), streams, null);
        assertArrayEquals(expected, (byte[]) results.get(1));
        // A single fetch across both downloads means the second one came from the cache.
        assertEquals(before + 1, fetches(path));
    }

    @Test
    public void loadBitmapDecodesToTheAskedSizeAndReusesTheCachedFile() throws Exception {
        String path = "/files/slides/s2.png";
        int before = fetches(path);
        for (int i = 1; i <= 2; i++) {
            new BitmapHelper().loadBitmap(context, group, BitmapHelper.slideKey, url(path), bitmaps, null, 100, 100);
            // Copied into a final local because the lambda cannot capture the changing loop
            // variable.
            final int loaded = i;
            LoadEvents.await(() -> results.size() == loaded);
            Bitmap bitmap = (Bitmap) results.get(i - 1);
            // For a 100 by 100 request the test expects a 133 by 100 bitmap, on the fetched load
            // and on the cached one alike.
            assertEquals(133, bitmap.getWidth());
            assertEquals(100, bitmap.getHeight());
        }
        assertEquals(before + 1, fetches(path));
    }
}
