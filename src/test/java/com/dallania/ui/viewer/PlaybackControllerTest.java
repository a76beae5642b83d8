/*
 * Checks that PlaybackController sets prepared only after every scene's source has reported, and
 * that a scene whose file cannot load is dropped from its items while the others keep their stage
 * positions and ranges.
 */
package com.dallania.ui.viewer;

import static org.junit.Assert.assertEquals;

import com.dallania.LoadEvents;
import com.dallania.math.Rational;
import com.dallania.math.RationalPair;
import com.dallania.model.MediaRef;
import com.dallania.model.Scene;
import com.dallania.model.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {

    /**
     * One video scene under the portal's media files, whose range starts at startMs and has 1000
     * thousandths as its second value.
     */
    private static Scene scene(String path, long startMs) {
        MediaRef ref = new MediaRef();
        ref.type = MediaRef.MediaType.VIDEO;
        ref.uri = URI.create("https://portal.client.example/files/media/" + path);
        ref.range = new RationalPair(new Rational(startMs, 1000), new Rational(1000, 1000));
        Scene scene = new Scene();
        scene.addSource(ref);
        return scene;
    }

    @Test
    public void preparesOnceEverySourceHasReportedAndLeavesFailedOnesOut() throws Exception {
        PortalServer.start();
        Stage stage = new Stage();
        stage.add(scene("clip.mp4", 1000));
        stage.add(scene("missing.mp4", 0));
        stage.add(scene("clip.mp4?copy", 2000));
        stage.add(scene("clip.mp4", 2000));

        PlaybackController player = new PlaybackController(RuntimeEnvironment.getApplication(), stage, "test");
        LoadEvents.await(() -> player.prepared);

        // Four scenes with one missing file give three sources and three items; the last item
        // keeps position 3, its index in the stage, and its range start of 2000 thousandths.
        assertEquals(3, player.sources.size());
        assertEquals(3, player.items.size());
        assertEquals(3, player.items.get(2).position);
        assertEquals(2000, player.items.get(2).timeRange.first.withDenominator(1000).numerator);
        player.exoPlayer.release();
    }
}
