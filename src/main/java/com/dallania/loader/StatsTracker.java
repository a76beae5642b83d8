/*
 * Reports which slide a viewer is on as a series of log requests sent through a private
 * RequestQueue. reportSlide records a slide change, shifting the current ids into previous, and
 * sends at once. A Handler then repeats heartbeats every 11 seconds, each carrying the previous
 * and current slide, the time since the last change and the gap before it. The first send is
 * tagged start and the first after resume() is tagged resume; end() sends stop, whose request
 * clears the counters and shuts the queue down when it starts, and blocks further sends.
 */
package com.dallania.loader;

import android.content.Context;
import android.os.Handler;

import com.dallania.config.EventNode;
import com.dallania.config.GroupConfig;
import com.dallania.config.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StatsTracker {

    private RequestQueue requestQueue;

    private boolean firstReport = true;

    private Handler handler;
    private Runnable tickRunnable;

    /**
     * Values sent as the "lt" form parameter to tag each request.
     */
    private static int TYPE_START = 1;
    private static int TYPE_RESUME = 4;
    private static int TYPE_HEARTBEAT = 2;
    private static int TYPE_STOP = 3;

    /**
     * Ids for one slide view; slide -1 means none yet, and a fresh instance is how previous and
     * current are reset.
     */
    static final class Counters {
        public int group = 0;
        public int event = 0;
        public int ctype = 0;
        public int conf = 0;
        public int module = 0;
        public int slide = -1;
    }

    private int group;
    private int event;
    private int conf;
    private int module;
    private int userId;
    private int ctype;

    /**
     * previous supplies the "o" parameter; current supplies "i" and the ids in the URL.
     */
    private Counters previous;
    private Counters current;

    /**
     * lastReportTime is when the slide last changed, 0 before any change; lastDelay is the gap
     * between the last two changes.
     */
    private long lastReportTime = 0;
    private long lastDelay = 0;

    private boolean resumed = false;
    private boolean started = false;
    private boolean stopped = false;

    private Context appContext;

    private String sessionId = "";

    private GroupConfig groupConfig;

    /**
     * Group-only tracker: event, conf and module are 0, so report() ignores every call and only
     * reportSlide sends.
     */
    public StatsTracker(Context context, GroupConfig groupConfig, int userId, int group, int ctype) {
        this(context, groupConfig, userId, group, 0, ctype, 0, 0);
    }

    public StatsTracker(Context context, GroupConfig groupConfig, int userId, EventNode node) {
        this(context, groupConfig, userId, node.getId(), node.eventId, node.getType(), node.conferenceId, node.moduleId);
    }

    public StatsTracker(Context context, GroupConfig groupConfig, int userId, int group, int event, int ctype, int conf, int module) {

        this.userId = userId;
        this.group = group;
        this.event = event;
        this.ctype = ctype;
        this.conf = conf;
        this.module = module;

        this.appContext = context;
        this.groupConfig = groupConfig;

        this.current = new Counters();
        this.previous = new Counters();

        this.requestQueue = new RequestQueue();
        // new Handler() binds to the constructing thread's Looper, so the tracker must be created
        // on a thread that has one, and ticks run there.
        this.handler = new Handler();
        this.tickRunnable = new Runnable() {
            @Override
            public void run() {
                tick();
            }
        };

        // session id: MD5 hex of the current time plus a fixed suffix
        sessionId = "";
        String input = String.valueOf(System.currentTimeMillis()) + "0xx0";
        try {
            byte[] msg = input.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(msg);
            StringBuffer digestHex = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Each byte becomes two lowercase hex digits, with a leading zero below 16, e.g.
                // 0x0a gives "0a", so the 16-byte digest yields 32 characters.
                int ch = digest[i] & 0xFF;
                String hx = (ch < 16)
                        ? ("0" + Integer.toHexString(0xFF & digest[i]))
                        : (Integer.toHexString(digest[i] & 0xFF));
                digestHex.append(hx);
            }
            sessionId = digestHex.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
    }

    private void send(final int type) {
        // After end(), every send, heartbeats included, is dropped.
        if (stopped) return;
        String reportUrl = groupConfig.buildUrl(appContext,
                "group="+String.valueOf(current.group),
                "event="+ String.valueOf(current.event),
                "ctype="+String.valueOf(current.ctype),
                "conf="+String.valueOf(current.conf),
                "module="+String.valueOf(current.module),
                "type=log");
        // If no slide change has set the clock yet, this send sets it, so its elapsed time is 0.
        if (lastReportTime == 0) {
            lastReportTime = System.currentTimeMillis();
        }
        // elapsed counts milliseconds since the last slide change, not since the last send.
        Long elapsed = System.currentTimeMillis() - lastReportTime;
        final LoadRequest request = new LoadRequest(appContext,
                groupConfig,
                UrlBuilder.create(reportUrl, appContext),
                new LoaderHandler(new LoadListener() {
            @Override
            public void onStarted(LoadRequest request) {
                // Only a stop request clears both counters and shuts the queue down, once that
                // request starts.
                if (type == TYPE_STOP) {
                    current = new Counters();
                    previous = new Counters();
                    requestQueue.shutdown();
                }
            }

            @Override
            public void onError(LoadRequest request) {

            }

            @Override
            public void onProgress(LoadRequest request) {

            }

            @Override
            public void onCompleted(LoadRequest request) {

            }

            @Override
            public void onFailed(LoadRequest request) {

            }

            @Override
            public void onBitmapLoaded(LoadRequest request) {

            }
        }));
        request.addFormParam("o", String.valueOf(previous.slide));
        request.addFormParam("i", String.valueOf(current.slide));
        request.addFormParam("d", String.valueOf(elapsed));
        request.addFormParam("ld", String.valueOf(lastDelay));
        request.addFormParam("lt", String.valueOf(type));
        request.addFormParam("sid", sessionId);
        requestQueue.enqueue(request);
        reportUrl += String.format(
                "&o=%d&i=%d&d=%d&ld=%d&lt=%d&sid=%s",
                previous.slide,
                current.slide,
                elapsed,
                lastDelay,
                type,
                sessionId);
    }

    /**
     * The first tick is tagged start and the first after resume() is tagged resume; all others are
     * heartbeats. Unless stopped, it re-arms itself for 11 s, removing any pending tick first so
     * only one stays queued.
     */
    private void tick() {
        int type = TYPE_HEARTBEAT;
        if (firstReport) {
            firstReport = false;
            type = TYPE_START;
        }
        else if (resumed) {
            resumed = false;
            type = TYPE_RESUME;
        }
        send(type);
        if (!stopped && handler != null) {
            handler.removeCallbacks(tickRunnable);
            handler.postDelayed(tickRunnable, 11000);
        }
    }

    private void cancelTick() {
        if (handler != null)
            handler.removeCallbacks(tickRunnable);
    }

    /**
     * Sends one more tick, cancels the timer and marks the tracker started, which is what lets
     * resume() run later; unlike end(), it does not block later sends.
     */
    public final void stop() {
        tick();
        cancelTick();
        started = true;
    }

    /**
     * Uses the event, conf, module and ctype given at construction; does nothing when module is 0.
     */
    public final void report(int slide) {
        if (module == 0) return;
        reportSlide(event, conf, module, ctype, slide);
    }

    public final void reportSlide(int event, int conf, int module, int ctype, int slide) {
        // Reporting the slide that is already current does nothing, so repeats send no duplicate.
        if (current.slide == slide) return;
        previous = current;
        current = new Counters();
        current.slide = slide;
        current.conf = conf;
        current.module = module;
        current.event = event;
        current.ctype = ctype;
        // group always comes from the constructor, never from the arguments.
        current.group = group;
        // Changing module resets previous, so the first slide of a new module sends o=-1; within
        // one module, going from slide 3 to 5 sends o=3 and i=5.
        if (previous.module != module)
            previous = new Counters();
        // lastDelay becomes the gap between this change and the one before, 0 on the first change,
        // and lastReportTime moves to now so this change's elapsed time starts at 0.
        if (lastReportTime == 0)
            lastDelay = 0;
        else
            lastDelay = System.currentTimeMillis() - lastReportTime;
        lastReportTime = System.currentTimeMillis();
        // The immediate tick below replaces this 3 s callback with an 11 s one unless stopped, so
        // the next heartbeat follows 11 s later.
        handler.removeCallbacks(tickRunnable);
        handler.postDelayed(tickRunnable, 3000);
        tick();
    }

    /**
     * Only runs after stop(). current is cleared first so the duplicate check in reportSlide does
     * not skip the saved slide, which is then re-sent with previous reset. If no slide was ever
     * reported, the saved slide is -1 and nothing is sent.
     */
    public final void resume() {
        if (!started) return;
        resumed = true;
        Counters resume = current;
        current = new Counters();
        reportSlide(resume.event, resume.conf, resume.module, resume.ctype, resume.slide);
    }

    public final void end() {
        cancelTick();
        // The stop request is sent before stopped is set, since send drops everything once stopped
        // is true.
        send(TYPE_STOP);
        stopped = true;
    }
}
