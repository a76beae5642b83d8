/*
 * Runs one DownloadTask at a time on a single-thread executor and passes its callbacks to the
 * caller's listener. The task's Handler is bound to the Looper current when start is called, so
 * the listener runs on that thread. The task reference is cleared after onFinished or onError, so
 * stop and release then cancel nothing. stop cancels the task but keeps the executor, while
 * release also shuts the executor down.
 */
package com.dallania.download;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class DownloadSession {

    protected DownloadTask task;
    /**
     * Thread executor.
     */
    private ExecutorService executor;

    public final void stop() {

        // cancel active request
        if (task != null) {

            task.cancel();

        }

        // set task to null
        task = null;

    }

    public final void start(DownloadTask.DownloadConfig config, final DownloadTask.DownloadListener listener) {

        task = new DownloadTask(Looper.myLooper(), config, new DownloadTask.DownloadListener() {

            @Override
            public void onFinished() {

                listener.onFinished();

                // set download task to null
                task = null;


            }

            @Override
            public void onChunk(Chunk chunk) {

                listener.onChunk(chunk);

            }

            @Override
            public void onError(DownloadException ex) {

                listener.onError(ex);

                // set download task to null
                task = null;

            }
        });

        // shutdown does not stop a task the old executor is already running, so a task started
        // earlier keeps running unless it was cancelled.
        if (executor != null) {
            executor.shutdown();
        }

        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "HTTPDownloadTask");
            }
        });

        executor.submit(task);

    }

    public final void release() {
        if (executor != null) {
            executor.shutdown();
        }
        // cancel active request
        if (task != null) {

            task.cancel();

        }

        // set task to null
        task = null;

    }

}
