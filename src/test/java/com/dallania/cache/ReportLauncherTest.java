/*
 * Runs ReportLauncher.launch against the PortalServer after the login done before each test. Each
 * test checks how deep the report request went, which query parameters reached the server, and
 * what the parsed report put into CacheManager and ChannelSelection. lastQuery reads the server's
 * latest hit, which is the report request because launch sends the last request of the test.
 */
package com.dallania.cache;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dallania.LoadEvents;
import com.dallania.account.ChannelSelection;
import com.dallania.config.EventGroup;
import com.dallania.config.EventNode;
import com.dallania.config.GroupConfig;
import com.dallania.model.Link;
import com.dallania.model.Profile;
import com.dallania.model.Recording;
import com.dallania.model.RowIndex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ReportLauncherTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final GroupConfig group = LoadEvents.group();
    private final CacheManager cache = CacheManager.getInstance();

    /**
     * Every test needs a logged-in session, so the server is started and a login is done before
     * each one.
     */
    @Before
    public void logIn() throws Exception {
        PortalServer.start();
        LoadEvents.login(context, group);
    }

    private static Map<String, String> lastQuery() {
        List<PortalServer.Hit> hits = PortalServer.hits();
        return hits.get(hits.size() - 1).query;
    }

    @Test
    public void launchLoadsGroupReportIntoCaches() throws Exception {
        LoadEvents events = new LoadEvents();
        ReportLauncher.launch(context, group, new EventNode(141), null, events);
        assertEquals("started 0", events.await());
        // A node with only a group id gives a report depth of 1.
        assertEquals(1, events.request.reportDepth);
        assertEquals("EAS Academy", ((Link) cache.groupCache.findById(141)).title);
        assertEquals("Lisbon", ((Recording) cache.eventCache.findById(11)).location);
        assertEquals(7, ChannelSelection.current.userId);
    }

    @Test
    public void moduleReportNamesEveryLevel() throws Exception {
        LoadEvents events = new LoadEvents();
        // A node with five levels plus a component type gives depth 6, and each level is sent
        // under its own query key.
        ReportLauncher.launch(context, group, new EventNode(141, 11, 2, 301, 501), "still", events);
        assertEquals("started 0", events.await());
        assertEquals(6, events.request.reportDepth);
        Map<String, String> query = lastQuery();
        assertEquals("141/11/2/301/501/still", query.get("group") + "/" + query.get("event") + "/"
                + query.get("ctype") + "/" + query.get("conf") + "/" + query.get("module") + "/" + query.get("comptype"));
        Profile module = (Profile) cache.moduleCache.findById(501);
        assertEquals(2, module.findSetting(RowIndex.class).size());
    }

    @Test
    public void nodeWithChildrenAndNoGroupAsksForItsSlides() throws Exception {
        // A group with id 0 and child nodes asks for its children's slides; the child whose slide
        // id is 0 is left out, so the query is "9101,9102" and the depth is 7.
        EventGroup scope = new EventGroup(0);
        scope.children.add(new EventNode(141, 11, 301, 501, 9101, (byte) 0));
        scope.children.add(new EventNode(141, 11, 301, 501, 0, (byte) 0));
        scope.children.add(new EventNode(141, 11, 301, 501, 9102, (byte) 0));
        LoadEvents events = new LoadEvents();
        ReportLauncher.launch(context, group, scope, "indexed", events);
        assertEquals("started 0", events.await());
        assertEquals(7, events.request.reportDepth);
        assertEquals("9101,9102", lastQuery().get("slides"));
        assertEquals(2, cache.indexedSlides.size());
    }
}
