/*
 * Checks that a portal session from login carries over to later load requests. It also checks that
 * failures reach the events object as "error" plus a code, both for an HTTP status and for a
 * portal that cannot be reached.
 */
package com.dallania.loader;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dallania.LoadEvents;
import com.dallania.config.GroupConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // Reads only the first byte of the first response stream.
        assertEquals('2', check.streams.get(0).read());
    }

    @Test
    public void errorsCarryTheirCode() throws Exception {
        LoadEvents.login(context, group);
        LoadEvents unknown = new LoadEvents();
        LoadEvents.load(context, group, unknown, "group=999");
        assertEquals(Arrays.asList("error 404"), unknown.seen);

        // With the portal stopped, the same kind of request fails with ERROR_NO_CONNECTION instead
        // of an HTTP code; the finally block starts the portal again even if that assertion fails.
        PortalServer.stop();
        try {
            LoadEvents down = new LoadEvents();
            LoadEvents.load(context, group, down, "islogin=1");
            assertEquals(Arrays.asList("error " + LoadRequest.ERROR_NO_CONNECTION), down.seen);
        } finally {
            PortalServer.start();
        }
    }
}
