package com.dallania.loader;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dallania.LoadEvents;
import com.dallania.config.GroupConfig;
import com.dallania.config.UrlBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class LoadRequestTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final GroupConfig group = LoadEvents.group();

    @Before
    public void startPortal() throws Exception {
        PortalServer.start();
    }

    @Test
    public void loginSessionReachesLaterRequests() throws Exception {
        LoadEvents.login(context, group);
        LoadRequest check = LoadEvents.load(context, group, new LoadEvents(), "islogin=1");
        assertEquals('2', check.streams.get(0).read());
    }

    @Test
    public void errorsCarryTheirCode() throws Exception {
        LoadEvents.login(context, group);
        LoadEvents unknown = new LoadEvents();
        LoadEvents.load(context, group, unknown, "group=999");
        assertEquals(Arrays.asList("error 404"), unknown.seen);

        PortalServer.stop();
        try {
            LoadEvents down = new LoadEvents();
            LoadEvents.load(context, group, down, "islogin=1");
            assertEquals(Arrays.asList("error " + LoadRequest.ERROR_NO_CONNECTION), down.seen);
        } finally {
            PortalServer.start();
        }
    }

    @Test
    public void cancelledRequestsEndWithoutData() throws Exception {
        RequestQueue queue = new RequestQueue();
        LoadEvents cancelled = new LoadEvents();
        LoadEvents kept = new LoadEvents();
        LoadRequest first = new LoadRequest(context, group,
                UrlBuilder.create(group.mobileUrl + "?islogin=1", context), new LoaderHandler(cancelled));
        LoadRequest second = new LoadRequest(context, group,
                UrlBuilder.create(group.mobileUrl + "?islogin=1", context), new LoaderHandler(kept));
        second.cancelable = false;
        queue.enqueue(first);
        queue.enqueue(second);
        queue.removeCancelled();
        LoadEvents.await(() -> cancelled.seen.size() + kept.seen.size() == 2);
        assertEquals(Arrays.asList("completed"), cancelled.seen);
        assertEquals(Arrays.asList("started 0"), kept.seen);
    }
}
