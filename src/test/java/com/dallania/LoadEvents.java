package com.dallania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dallania.config.GroupConfig;
import com.dallania.config.UrlBuilder;
import com.dallania.loader.LoadListener;
import com.dallania.loader.LoadRequest;
import com.dallania.loader.LoaderHandler;
import com.dallania.loader.RequestQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: records how requests end ("started 0", "error -1", ...) and waits for it by idling
 * the main looper.
 */
public final class LoadEvents implements LoadListener {

    public final List<String> seen = new ArrayList<>();
    public LoadRequest request;

    @Override public void onStarted(LoadRequest r) { end(r, "started " + r.errorCode); }
    @Override public void onProgress(LoadRequest r) { }
    @Override public void onError(LoadRequest r) { end(r, "error " + r.errorCode); }
    @Override public void onCompleted(LoadRequest r) { end(r, "completed"); }
    @Override public void onFailed(LoadRequest r) { end(r, "failed"); }
    @Override public void onBitmapLoaded(LoadRequest r) { end(r, "bitmap"); }

    private void end(LoadRequest r, String event) {
        request = r;
        seen.add(event);
    }

    /** Waits for the first end event and returns it. */
    public String await() throws Exception {
        await(() -> !seen.isEmpty());
        return seen.get(0);
    }

    /** Idles the main looper until done holds, for at most about ten seconds. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.call());
    }

    public static GroupConfig group() {
        GroupConfig group = new GroupConfig();
        group.configure(141, "eas", "portal.client.example");
        return group;
    }

    /** Sends a request to the group's mobile URL with these parameters and waits for its end. */
    public static LoadRequest load(Context context, GroupConfig group, LoadEvents events, String... params)
            throws Exception {
        LoadRequest request = new LoadRequest(context, group,
                UrlBuilder.create(UrlBuilder.appendParams(group.mobileUrl, params), context), new LoaderHandler(events));
        RequestQueue.getInstance().enqueue(request);
        events.await();
        return request;
    }

    /** Logs a user of the stand-in's data in, the way AccountManager.login posts it. */
    public static void login(Context context, GroupConfig group) throws Exception {
        LoadEvents events = new LoadEvents();
        LoadRequest request = new LoadRequest(context, group,
                UrlBuilder.create(UrlBuilder.appendParams(group.mobileUrl, "login=1"), context), new LoaderHandler(events));
        request.addFormParam("u_username", "anna@example.org");
        request.addFormParam("u_pwd", "tulip-42");
        RequestQueue.getInstance().enqueue(request);
        assertEquals("started 0", events.await());
        assertEquals('2', request.streams.get(0).read());
    }
}
