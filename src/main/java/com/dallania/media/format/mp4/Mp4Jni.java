/*
 * Wraps a native MP4 parser opened over a ByteBuffer, exposes its parsed moov box as a TreeMap,
 * and builds a Sample description for a track on request. The moov map is fetched once and cached.
 * Each Sample is built lazily and kept in tracks, so repeated getTrack calls return the same
 * object. refCount starts at 1 and extractors add to it; release closes the native handle once the
 * count drops to zero or below.
 */
package com.dallania.media.format.mp4;

import com.dallania.math.Rational;
import com.dallania.media.avc.AvcConfig;
import com.dallania.media.format.Sample;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class Mp4Jni {

  /**
   * Cache of built track descriptions, sized to the track count in the constructor and filled by
   * getTrack.
   */
  private Sample[] tracks;
  private TreeMap<?,?> moov = null;
  int refCount;
  Object handle;

  static {
    System.loadLibrary("mp4-jni");
  }

  private native Object OpenNative(ByteBuffer data);

  private native void CloseNative(Object handle);

  private native TreeMap<?, ?> GetMoovNative(Object handle);

  public Mp4Jni(ByteBuffer data){
    this.handle = OpenNative(data);
    this.refCount = 1;
    // moov is loaded before the cache is sized, because getTrackCount reads the track list from
    // it.
    this.moov = getMoov();
    this.tracks = new Sample[getTrackCount()];
  }

  public final Sample getTrack(int index) {
      TreeMap<?, ?> moov = getMoov();

      if (tracks[index] != null) {
        return tracks[index];
      }
      List<TreeMap<?,?>> params = (List<TreeMap<?,?>>) moov.get("tracks");
      TreeMap<?,?> trackInfo = params.get(index);
      long duration = (Long) trackInfo.get("duration");
      // The duration uses the movie-level timescale from moov, while result.timescale below comes
      // from the track's own timescale.
      long timescale = ((Integer)moov.get("timescale")).longValue();
      Rational format = new Rational(duration, (int) timescale);

      ArrayList<TreeMap<?,?>> sequence = (ArrayList<TreeMap<?,?>>) trackInfo.get("stsd");
      // Only the first sample description entry is read.
      TreeMap<?, ?> attributes = sequence.get(0);

      byte[] handler = (byte[]) trackInfo.get("handler");
      attributes.get("mediaconfigname");
      byte[] config = (byte[]) attributes.get("mediaconfig");
      byte[] mediaType = (byte[]) attributes.get("mediatype");
      int objectType = (Integer) attributes.get("objectTypeIndication");
      Sample result = new Sample();
      // Bit 0 of the track's "flag" value sets enabled, and the check below clears it for any
      // media type other than avc1 or mp4a.
      result.enabled = ((Long) trackInfo.get("flag") & 1) != 0;

      String mime = "";
      if (!new String(mediaType).equals("avc1") && !new String(mediaType).equals("mp4a")) {
        result.enabled = false;
      }
      // The handler picks the track kind: soun gives audio, vide gives video, sbtl gives text, and
      // any other handler gives metadata with no mime prefix.
      if (Arrays.equals(handler, new byte[]{'s', 'o', 'u', 'n'})) {
        result.trackType = Sample.TYPE_AUDIO;
        int channels = ((Integer) attributes.get("channelcount")).intValue();
        long samplerate = (((Long) attributes.get("samplerate")).intValue());
        result.channelCount = channels;
        result.sampleRate = samplerate;
        mime = mime + "audio/";
      } else if (Arrays.equals(handler, new byte[]{'v', 'i', 'd', 'e'})) {
        result.trackType = Sample.TYPE_VIDEO;
        result.width = (Integer) attributes.get("width");
        result.height = (Integer) attributes.get("height");
        mime = mime + "video/";
      } else if (!Arrays.equals(handler, new byte[]{'s', 'b', 't', 'l'})) {
        result.trackType = Sample.TYPE_METADATA;
      } else {
        result.trackType = Sample.TYPE_TEXT;
        mime = mime + "text/";
      }
      result.duration = format;
      result.timescale = (Long) trackInfo.get("timescale");
      result.trackId = (Long) trackInfo.get("trackid");
      // This interim value, such as "video/avc1", only drives the avc1 check below; it is replaced
      // by the final mime string before returning.
      result.mimeType = new String(mime + new String(mediaType));
      // After the prefix, object type 0x6b appends "mpeg" and 0x40 appends "mp4a-latm", so an mp4a
      // sound track with 0x40 ends as "audio/mp4a-latm"; any other type appends the raw media
      // type.
      if (objectType == 0x6b) {
        mime = mime + "mpeg";
      } else if (objectType == 0x40) {
        mime = mime + "mp4a-latm";
      } else {
        mime = mime + new String(mediaType);
      }
      result.initData = new ArrayList<byte[]>();
      // For avc1 video, the config is parsed into NAL units that become the init data, and the
      // mime becomes "video/avc"; other tracks get the raw config as their single init entry.
      if (result.mimeType.equals("video/avc1")) {
        AvcConfig.NalConfig nal = AvcConfig.parse(config);
        result.initData = nal.nalUnits;
        result.codecConfig = nal;
        mime = "video/avc";
      } else {
        result.initData.add(config);
      }
      result.mimeType = mime;
      // A track whose stsz sample-size table has no entries is flagged empty.
      result.empty = ((long[]) trackInfo.get("stsz")).length <= 0;
      tracks[index] = result;
      return result;
  }

    /**
     * The native side is queried only while no moov is cached; a null result is not stored, so the
     * next call asks again.
     */
    public final TreeMap<?, ?> getMoov() {
      if (moov != null) {
        return moov;
      }
      moov = GetMoovNative(handle);
      return moov;
    }

  public final int getTrackCount() {
      TreeMap<?,?> moov = this.getMoov();
      List<TreeMap<?,?>> params = (List<TreeMap<?,?>>) moov.get("tracks");
      return params.size();
  }

  public final void release() {
    refCount--;
    // Once the count reaches zero, the native parser is closed and the handle cleared.
    if (refCount <= 0) {
      CloseNative(handle);
      handle = null;
    }
  }
}
