package com.dallania.media;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The test clip and a bounded wait that runs the main Looper while other threads work. */
public final class MediaTestSupport {

    /** stubs/portal/files/media/clip.mp4: 3 s, 64x48 H.264 at 10 fps, AAC, tx3g cues Introduction/Part/End. */
    public static final File CLIP = new File("stubs/portal/files/media/clip.mp4");

    public static URL clipUrl() throws Exception {
        return CLIP.toURI().toURL();
    }

    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
