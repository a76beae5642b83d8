/*
 * Carries a request's events from the loader thread to the main thread. send posts an event code
 * with its request, and handleMessage calls the matching LoadListener method on the main thread,
 * in the order the events were posted.
 */
package com.dallania.loader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands the events a request raises on the loader's thread to its LoadListener on the main thread.
 */
public final class LoaderHandler extends Handler {

    static final int STARTED = 1;
    static final int PROGRESS = 2;
    static final int ERROR = 3;
    static final int COMPLETED = 4;
    static final int FAILED = 5;
    static final int BITMAP = 6;

    private final LoadListener listener;

    public LoaderHandler(LoadListener listener) {
        // The main looper makes every listener callback run on the UI thread, whichever thread
        // called send.
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    final void send(int event, LoadRequest request) {
        // obtainMessage takes a pooled Message, so no allocation is needed for each progress
        // event.
        obtainMessage(event, request).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        LoadRequest request = (LoadRequest) msg.obj;
        // Unknown codes are ignored.
        switch (msg.what) {
            case STARTED: listener.onStarted(request); break;
            case PROGRESS: listener.onProgress(request); break;
            case ERROR: listener.onError(request); break;
            case COMPLETED: listener.onCompleted(request); break;
            case FAILED: listener.onFailed(request); break;
            case BITMAP: listener.onBitmapLoaded(request); break;
        }
    }
}
