/*
 * Holds the state of one moov download: whether it was requested, the received bytes, an error
 * state, the callback and the active session. On the last reference, release stops and releases
 * the session and clears data, request flag and callback.
 */
package com.dallania.media.format.mp4;

import com.dallania.download.DownloadSession;

import java.net.URL;

public final class Mp4Loader {
  private int refCount;

  URL url;
  String referer;
  boolean requested;
  byte[] data;
  /**
   * Stays 0 until Mp4Source sets STATE_ERROR for bad or missing moov data or STATE_ABORTED for a
   * failed download.
   */
  int state;
  Callback callback;
  DownloadSession downloader;

  static int STATE_ERROR = 1;
  static int STATE_ABORTED = 2;

  public interface Callback {
    void onError();
    void onData(byte[] data);
  }

  public Mp4Loader(URL url, String referer) {
    this.url = url;
    this.requested = false;
    this.state = 0;
    this.refCount = 1;
    this.callback = null;
    this.referer = referer;
  }

  public final void release() {
      // Once the count is zero, further calls do nothing.
      if (this.refCount == 0) {
          return;
      }
      this.refCount -= 1;
      if (this.refCount == 0) {
      if (downloader != null) {
        downloader.stop();
        downloader.release();
      }
      this.data = null;
      this.requested = false;
          this.callback = null;
      }
  }
}
