/*
 * Opens the test clip through Mp4Source, waits for its first listener update, and checks what the
 * source reports from the file: state, duration, sample times and introduction count. A second
 * test rebuilds the clip with the box at offset 32 moved to the end of the file, and expects
 * exactly one update and state 1.
 */
package com.dallania.media.format.mp4;

import static com.dallania.media.MediaTestSupport.CLIP;
import static com.dallania.media.MediaTestSupport.clipUrl;
import static com.dallania.media.MediaTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;

import com.dallania.config.ByteUtils;
import com.dallania.math.Rational;
import com.dallania.media.format.MediaSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Mp4SourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Counts listener updates; open waits until the count is above zero, so the rest of each test
     * sees the source after its first update.
     */
    private int updates;

    private Mp4Source open(URL url) throws Exception {
        Mp4Source source = new Mp4Source();
        source.addListener(new MediaSource.Listener() {
            @Override
            public void onUpdate() {
                updates++;
            }
        });
        source.open(url, "test");
        idleUntil(() -> updates > 0);
        return source;
    }

    @Test
    public void readsDurationChaptersAndIntroduction() throws Exception {
        Mp4Source source = open(clipUrl());

        assertEquals(0, source.getState());
        assertEquals(3000, source.getDuration().withDenominator(1000).numerator);
        List<Long> chapterMs = new ArrayList<Long>();
        for (Rational time : source.getSampleTimes()) {
            chapterMs.add(time.withDenominator(1000).numerator);
        }
        // Four times for a 3000 ms clip: starts at 0, 1000 and 2000 ms, plus the 3000 ms end.
        assertEquals(Arrays.asList(0L, 1000L, 2000L, 3000L), chapterMs);
        assertEquals(1, source.getIntroductionCount());
    }

    @Test
    public void reportsAnErrorWhenMoovIsNotAtTheStart() throws Exception {
        // the same boxes laid out as ftyp, free, mdat, moov
        byte[] data = Files.readAllBytes(CLIP.toPath());
        // The box at offset 32 runs to 32 plus the 32-bit size stored at its start; with a size of
        // 1000, moovEnd is 1032 and bytes 32 to 1031 are written last, after everything that
        // followed them.
        int moovEnd = 32 + (int) ByteUtils.readUInt32(data, 32);
        File file = folder.newFile("late-moov.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, 0, 32);
            out.write(data, moovEnd, data.length - moovEnd);
            out.write(data, 32, moovEnd - 32);
        }

        Mp4Source source = open(file.toURI().toURL());

        assertEquals(1, updates);
        assertEquals(1, source.getState());
    }
}
