package com.dallania.loader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs its requests one after another on its own thread, which ends while the queue is idle.
 * getInstance is the queue most requests share; a new RequestQueue() keeps its requests apart.
 */
public final class RequestQueue {

    private static RequestQueue instance;

    private final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final List<LoadRequest> unfinished = new ArrayList<>();

    public RequestQueue() {
        worker.allowCoreThreadTimeOut(true);
    }

    public static synchronized RequestQueue getInstance() {
        if (instance == null)
            instance = new RequestQueue();
        return instance;
    }

    public final void enqueue(final LoadRequest request) {
        synchronized (unfinished) {
            unfinished.add(request);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                request.execute();
                synchronized (unfinished) {
                    unfinished.remove(request);
                }
            }
        });
    }

    /**
     * Cancels every cancelable request not yet finished: each ends with onCompleted, without data.
     */
    public final void removeCancelled() {
        synchronized (unfinished) {
            for (LoadRequest request : unfinished) {
                if (request.cancelable)
                    request.cancelled = true;
            }
        }
    }

    /**
     * Requests already queued still run; the queue takes no new ones.
     */
    public final void shutdown() {
        worker.shutdown();
    }
}
