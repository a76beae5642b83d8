package com.dallania.loader;

/**
 * Events of one LoadRequest, handed to the main thread by its LoaderHandler.
 * onStarted: the body arrived, errorCode is 0 (streams hold it, targetFile is written or the caches
 * are filled). onError: errorCode says why not (ERROR_NO_CONNECTION or the HTTP status).
 * onCompleted: the request was cancelled and ended without data. onFailed: the body could not be
 * read into the caches. onBitmapLoaded: a bitmap request's result (null when decoding failed).
 */
public interface LoadListener {
    void onStarted(LoadRequest request);
    void onProgress(LoadRequest request);
    void onError(LoadRequest request);
    void onCompleted(LoadRequest request);
    void onFailed(LoadRequest request);
    void onBitmapLoaded(LoadRequest request);
}
