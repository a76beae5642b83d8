/*
 * Reads MP4 samples one at a time through a native extractor opened on a shared Mp4Jni source, and
 * turns each native result map into a ChunkInfo whose times are Rationals. The constructor adds a
 * reference on the source and caches each track's timescale from the moov map, so readChunk can
 * convert raw tick values per track. release adds a reference to this extractor and flush drops
 * one; when the count falls to zero or below, flush closes the native extractor and releases the
 * source. Track selection and seeking are passed straight to the native handle.
 */
package com.dallania.media.format.mp4;

import com.dallania.math.Rational;
import com.dallania.media.format.ChunkInfo;
import com.dallania.media.format.Sample;
import com.dallania.media.format.TrackReader;

import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

public class Mp4ExtractorJni implements TrackReader {

  private Object nativeHandle;
  /**
   * Per-track timescales, indexed like the moov "tracks" list; readChunk uses each chunk's "index"
   * to pick the denominator.
   */
  private long[] timescales;
  /**
   * References held on this extractor: it starts at 1, release raises it and flush lowers it.
   */
  int refCount;
  /**
   * Any positive value makes checkForError throw.
   */
  int failures=0;

  Mp4Jni source;

  static {
    System.loadLibrary("mp4-jni");
  }

  private native Object OpenExtractorNative(Object source);

  private native void CloseExtractorNative(Object handle);

  private native TreeMap<?, ?> NextNative(Object handle, boolean keySync);

  private native void EnableTrackNative(Object handle, int track, boolean enable);

  private native void SeekNative(Object handle, long position, boolean preview);

    public Mp4ExtractorJni(Mp4Jni source) {
        this.source = source;
        // The extractor is opened on the source's native handle, so it holds a reference on the
        // source until flush drops the last reference here.
        this.source.refCount+= 1;
        refCount = 1;
        nativeHandle = OpenExtractorNative(this.source.handle);
        TreeMap<?, ?> moov = this.source.getMoov();
        List<TreeMap<?,?>> tracks = (List<TreeMap<?,?>>)moov.get("tracks");
        this.timescales = new long[tracks.size()];
        for ( int index = 0; index < this.timescales.length; index++){
          TreeMap<?, ?> track = tracks.get(index);
          long timescale = (Long)track.get("timescale");
          this.timescales[index] = timescale;
        }
    }

  @Override
  public final Sample readTrackInfo(int track) {
    return source.getTrack(track);
  }

  @Override
  public final ChunkInfo readChunk(boolean keySync) {
      // When the native side returns no map, null is passed on to the caller.
      TreeMap<?, ?> info = NextNative(nativeHandle, keySync);
      if (info == null) {
        return null;
      }
      long base = (Long) info.get("stts");
      long delta = (Long) info.get("ctts");
      long offset = (Long) info.get("offset");
      long size = (Long) info.get("size");
      int seek = (Integer) info.get("seekable");
      long end = (Long) info.get("duration");
      int track = (Integer) info.get("index");
      ChunkInfo sampleInfo = new ChunkInfo();
      // Presentation time is decode time plus the composition offset; for example, stts 3000 and
      // ctts 1000 at timescale 90000 give 4000/90000, while startTime keeps 3000/90000.
      sampleInfo.baseTime = new Rational(base + delta, (int) this.timescales[track]);
      sampleInfo.startTime = new Rational(base, (int) this.timescales[track]);
      sampleInfo.track = track;
      sampleInfo.offset = offset;
      sampleInfo.size = size;
      sampleInfo.endTime = new Rational(end, (int) this.timescales[track]);
      // Only a positive seekable flag marks a keyframe.
      sampleInfo.keyframe = seek > 0;
      return sampleInfo;
  }

  @Override
  public final void flush() {
    refCount--;
    // The extractor is closed before the source reference is dropped, because it was opened on the
    // source's handle.
    if (refCount <= 0) {
      CloseExtractorNative(nativeHandle);
      source.release();
      nativeHandle = null;
    }
  }

  @Override
  public final int getTrackCount() {
    TreeMap<?, ?> moov = source.getMoov();
    List<TreeMap<?,?>> tracks = (List<TreeMap<?,?>>)moov.get("tracks");
    return tracks.size();
  }

  @Override
  public final void release() {
    // Despite its name, this adds a reference, and each call needs a matching flush before the
    // native extractor closes.
    refCount += 1;
  }

  @Override
  public final void checkForError() throws IOException {
    if (failures > 0) {
      throw new IOException();
    }
  }

  @Override
  public final void selectTrack(int track, boolean select) {
    EnableTrackNative(nativeHandle, track, select);
  }

  @Override
  public final void seekTo(long time) {
    // The time is handed over unchanged with preview false; no timescale conversion happens here.
    SeekNative(nativeHandle, time, false);
  }

}
