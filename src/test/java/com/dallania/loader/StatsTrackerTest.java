/*
 * Drives a stats tracker through one reported slide, one elapsed interval and an end call, then
 * checks the three log posts the portal received. Hits are cleared after login, so only the
 * tracker's posts are counted.
 */
package com.dallania.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dallania.LoadEvents;
import com.dallania.config.GroupConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class StatsTrackerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final GroupConfig group = LoadEvents.group();

    /**
     * Filters a snapshot of the hit list, since the test polls it while posts are still arriving.
     */
    private static List<PortalServer.Hit> logs() {
        List<PortalServer.Hit> logs = new ArrayList<>();
        for (PortalServer.Hit hit : new ArrayList<>(PortalServer.hits()))
            if ("log".equals(hit.query.get("type"))) logs.add(hit);
        return logs;
    }

    @Test
    public void postsStartHeartbeatAndStop() throws Exception {
        PortalServer.start();
        LoadEvents.login(context, group);
        PortalServer.hits().clear();
        StatsTracker tracker = new StatsTracker(context, group, 7, 141, 11, 2, 301, 501);

        tracker.reportSlide(11, 301, 501, 2, 1);
        LoadEvents.await(() -> logs().size() == 1);
        // Moving the main Looper's clock on by 11 seconds is what lets the second post go out;
        // without it the await would never see two logs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        LoadEvents.await(() -> logs().size() == 2);
        tracker.end();
        LoadEvents.await(() -> logs().size() == 3);

        List<PortalServer.Hit> logs = logs();
        for (int i = 0; i < 3; i++) {
            PortalServer.Hit log = logs.get(i);
            assertEquals(200, log.status);
            assertEquals("501", log.query.get("module"));
            // The lt field counts 1, 2, 3 in post order, while i and sid stay the same in every
            // post.
            assertEquals(String.valueOf(i + 1), log.form.get("lt"));
            assertEquals("1", log.form.get("i"));
            assertEquals(logs.get(0).form.get("sid"), log.form.get("sid"));
        }
    }
}
