/*
 * Receives downloaded data as an InputStream, or null, plus progress counts.
 */
package com.dallania.loader;

import java.io.InputStream;

public interface StreamCallback {
    void onStream(InputStream data);
    void onProgress(int length, int current);
}
