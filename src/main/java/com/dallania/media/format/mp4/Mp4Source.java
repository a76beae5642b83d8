/*
 * Loads an MP4 from a URL by fetching only its moov box, opens it with the native parser, and
 * exposes its duration, tracks and a sample reader. open downloads the first 100 bytes, finds the
 * moov box in them, downloads that box, and hands it to the loader callback. The callback builds
 * Mp4Jni, computes the duration, and scans each tx3g text track for sample times and an
 * "Introduction" first sample. Completion is signalled through finished and listener.onUpdate, and
 * errors set state to 1. getSampleStream works only once moov has loaded, and prepare drops this
 * source's parser and loader references.
 */
package com.dallania.media.format.mp4;

import com.dallania.config.ByteUtils;
import com.dallania.download.Chunk;
import com.dallania.download.DownloadException;
import com.dallania.download.DownloadSession;
import com.dallania.download.DownloadTask;
import com.dallania.math.Rational;
import com.dallania.media.format.MediaSource;
import com.dallania.media.format.Sample;
import com.dallania.media.format.TrackReader;

import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class Mp4Source implements MediaSource {

  Rational duration;
  String userAgent;
  ByteBuffer data;
  URL url;
  Mp4Jni jni;
  Mp4Loader loader;
  private boolean started = false;
  boolean finished = false;
  boolean hasIntroduction = false;
  int state = 0;

  MediaSource.Listener listener = null;

  /**
   * Start times of tx3g text samples, expanded from stts in the onData callback.
   */
  List<Rational> sampleTimes = new ArrayList<Rational>();

  @Override
  public final List<Rational> getSampleTimes() {
    return sampleTimes;
  }

  @Override
  public final void addListener(MediaSource.Listener listener) {
    this.listener = listener;
  }

  @Override
  public final boolean open(final URL url, final String userAgent) {
    // Only the first call starts loading and returns false; later calls report whether loading has
    // finished.
    if (started) {
      return finished;
    }
    started = true;
    this.url = url;
    this.userAgent = userAgent;

    this.loader = new Mp4Loader(url, userAgent);
    this.loader.callback = new Mp4Loader.Callback() {
      @Override
      public final void onData(byte[] data) {
        Mp4Source source = Mp4Source.this;
        // The moov bytes are copied into a direct buffer that Mp4Jni opens natively, and the
        // loader is released once the parser holds the data.
        source.data = ByteBuffer.allocateDirect(data.length);
        source.data.put(data);
        source.jni = new Mp4Jni(source.data);
        source.loader.release();
        source.loader = null;
        Mp4Jni jni = source.jni;
        TreeMap<?, ?> moov = jni.getMoov();
        // Movie duration in moov timescale units; for example, duration 600000 at timescale 1000
        // gives 600000/1000.
        source.duration = new Rational((Long) moov.get("duration"), (Integer) moov.get("timescale"));

        // Set when any tx3g text track is found; if none is found, loading is marked finished
        // after the loop.
        int hasConfig = 0;
        int trackCount = jni.getTrackCount();
        for (int index = 0; index < trackCount; index++) {
          Sample track = jni.getTrack(index);
          if (track.trackType == Sample.TYPE_TEXT &&
              track.mimeType.equals("text/tx3g")) {

            hasConfig = 1;
            TreeMap<?, ?> trackInfo = ((List<TreeMap<?, ?>>) moov.get("tracks")).get(index);
            int timescale = ((Long) trackInfo.get("timescale")).intValue();
            long[] bounds = (long[]) trackInfo.get("stts");
            long[] sizes = (long[]) trackInfo.get("stsz");
            long[] stco = (long[]) trackInfo.get("stco");
            trackInfo.get("stsc");
            long[] deltas = (long[]) trackInfo.get("stts");
            long time = 0;
            int offset = 0;
            // Expand (count, delta) pairs into sample start times.
            for (int i = 0; i < bounds.length / 2; i++) {
              // For example, stts {3, 500, 2, 1000} at timescale 1000 gives the times 0, 500,
              // 1000, 1500 and 2500, each over 1000.
              long count = deltas[offset];
              long duration = deltas[offset + 1];
              for (; count > 0; count -= 1) {
                long t = time;
                Rational r = new Rational(t, timescale);
                Rational format = r;
                source.sampleTimes.add(format);
                time += duration;
              }
              offset += 2;
            }

            // With fewer than two text samples, or a first sample size other than 14, this track
            // is marked finished without a download, and continue moves on to the next track.
            if (source.sampleTimes.size() <= 1 || sizes[0] != 14) {
              source.markFinished();
              continue;
            }

            // With at least two text samples and a first sample of 14 bytes,
            // download that sample and check whether its text (from byte 2)
            // reads "Introduction".
            final long firstOffset = stco[0];
            final long firstSize = sizes[0];

            // Without a URL nothing is downloaded, and finished is not set by this track.
            if (source.url == null) {
              continue;
            }

            if (source.sampleTimes.size() > 1 && firstSize == 14) {

              DownloadSession session = new DownloadSession();
              DownloadTask.DownloadConfig config = new DownloadTask.DownloadConfig();
              config.url = source.url;
              config.ranges.add(new DownloadTask.ByteRange(firstOffset, firstSize));
              config.userAgent = source.userAgent;

              session.start(config, new DownloadTask.DownloadListener() {
                @Override
                public final void onChunk(Chunk chunk) {
                  // The text is decoded with the platform default charset; any chunk, whether it
                  // matches or not, marks loading finished.
                  if (chunk.length == 14) {
                    String data = new String(chunk.data, 2, 12);
                    if (data.equals("Introduction")) {
                      source.hasIntroduction = true;
                    }
                  }
                  source.markFinished();
                }

                @Override
                public final void onError(DownloadException e) {
                  // A failed text download marks the whole source as failed with state 1, rather
                  // than only skipping the introduction check.
                  source.finished = true;
                  source.state = 1;
                  if (source.loader != null) {
                    source.loader.release();
                  }
                  source.loader = null;
                  if (source.listener != null) {
                    source.listener.onUpdate();
                  }
                }

                @Override
                public final void onFinished() {}
              });

            } else {
              source.markFinished();
            }
          }
        }

        if (hasConfig == 0) {
          source.markFinished();
        }
      }

      @Override
      public final void onError() {
        // On a loader failure the source is finished with state 1, and the loader's reference is
        // released before the field is cleared.
        finished = true;
        state = 1;
        loader.release();
        loader = null;
        if (listener != null) {
          listener.onUpdate();
        }
      }
    };

    // Download the first 100 bytes and look for the "moov" box type; the
    // 32-bit value right before it is the box size. Then download the whole
    // box from that position.
    final Mp4Loader current = this.loader;
    // These checks pass for the loader created just above, since it starts with state 0, no data
    // and requested false.
    if (current.state > 0) {
      return false;
    }

    if ((current.data != null) && current.data.length > 0) {
      return false;
    }

    if (current.requested) {
      return false;
    }

    current.requested = true;
    current.downloader = new DownloadSession();
    DownloadTask.DownloadConfig config = new DownloadTask.DownloadConfig();
    config.url = current.url;
    config.ranges.add(new DownloadTask.ByteRange(0, 100));
    // The loader's referer field holds the userAgent passed to its constructor.
    config.userAgent = current.referer;

    current.downloader.start(config, new DownloadTask.DownloadListener() {
      @Override
      public final void onChunk(Chunk data) {
        boolean success = false;
        byte[] initData = data.data;
        for (int i = 0, len = initData.length; i < len; i++) {
          // i >= 4 leaves room for the four size bytes before the type, and i + 3 < len keeps the
          // four type bytes in range.
          if (i >= 4 && i + 3 < len && initData[i] == 'm' && initData[i + 1] == 'o' && initData[i + 2] == 'o' && initData[i + 3] == 'v') {
            i -= 4;
            long boxSize = ByteUtils.readUInt32(initData, i);
            // A size below 8 cannot hold the box header, and one above Integer.MAX_VALUE cannot
            // fit the int cast; either case stops the scan and reports an error. For example,
            // bytes 00 00 10 00 before "moov" at index 36 give start 32 and length 4096.
            if (boxSize < 8 || boxSize > Integer.MAX_VALUE) {
              break;
            }
            success = true;
            int offset = (int) boxSize;

            // The second session replaces the first in current.downloader, so a later release
            // stops only this one.
            current.downloader = new DownloadSession();
            DownloadTask.DownloadConfig config = new DownloadTask.DownloadConfig();
            config.url = current.url;
            config.ranges.add(new DownloadTask.ByteRange(i, offset));
            config.userAgent = current.referer;

            current.downloader.start(config, new DownloadTask.DownloadListener() {
              @Override
              public final void onChunk(Chunk data) {
                // The received chunk must start with its own length, so a partial box is rejected
                // as STATE_ERROR.
                if (data.data == null || data.data.length < 8
                    || (int) ByteUtils.readUInt32(data.data, 0) != data.data.length) {
                  current.state = Mp4Loader.STATE_ERROR;
                  if (current.callback != null) {
                    current.callback.onError();
                  }
                  return;
                }

                current.data = data.data;
                if (current.callback != null) {
                  current.callback.onData(data.data);
                }
              }

              @Override
              public final void onError(DownloadException e) {
                current.state = Mp4Loader.STATE_ABORTED;
                if (current.callback != null) {
                  current.callback.onError();
                }
              }

              @Override
              public final void onFinished() {}
              });
            // Only the first moov match is used.
            break;
          }
        }

        if (!success) {
          current.state = Mp4Loader.STATE_ERROR;
          if (current.callback != null) {
            current.callback.onError();
          }
        }
      }

      @Override
      public final void onError(DownloadException e) {
        current.state = Mp4Loader.STATE_ABORTED;
        if (current.callback != null) {
          current.callback.onError();
        }
      }

      @Override
      public final void onFinished() {}
      });

      // Loading is asynchronous, so the first call reports that it has not finished.
      return false;
  }

  @Override
  public final Rational getDuration() {
    return this.duration;
  }

  @Override
  public final TrackReader getSampleStream() {
    // Returns null until moov has loaded; each reader it returns adds its own reference on jni.
    if (data == null || jni == null) {
      return null;
    }
    return new Mp4ExtractorJni(jni);
  }

  @Override
  public final int getState() {
    return state;
  }

  @Override
  public final int getIntroductionCount() {
    // At most one introduction is reported.
    return hasIntroduction ? 1 : 0;
  }

  @Override
  public final void prepare() {
    // Drops this source's references; readers made earlier keep their own references on jni.
    if (jni != null) {
      jni.release();
    }

    if (loader != null) {
      loader.release();
    }

    loader = null;
    jni = null;
  }

  /**
   * May run once for each tx3g track, and notifies the listener every time it runs.
   */
  final void markFinished() {
      this.finished = true;
      if (this.listener != null) {
        this.listener.onUpdate();
      }
  }
}
