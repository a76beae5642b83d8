/*
 * Feeds ExoPlayer with audio and video samples read from a single downloaded container stream.
 * prepare picks the first enabled video and first enabled audio track from the TrackReader,
 * records each track's first chunk time and the earliest start across tracks as a shared offset,
 * finds an end byte offset when a time window is given, then opens a SeekableDownloadBuffer at the
 * first chunk. fillQueues takes chunk descriptors from the TrackReader, reads their bytes from the
 * buffer and appends them to per-track ring buffers, and readData drains those queues one sample
 * at a time. seekToUs moves both the chunk reader and the download buffer and sets a discontinuity
 * per track, which readData waits for readDiscontinuity to consume.
 */
package com.dallania.media.format;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;

import com.dallania.download.DownloadException;
import com.dallania.download.EndOfDataException;
import com.dallania.download.SeekableDownloadBuffer;
import com.dallania.math.Rational;
import com.dallania.math.RationalPair;
import com.dallania.media.avc.AvcConfig;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

public final class StreamSampleSource implements SampleSource, SampleSource.SampleSourceReader {

    private boolean released = false;
    /**
     * Set by the first prepare so track selection and time probing run once; later calls only
     * reopen the download if needed.
     */
    private boolean tracksPrepared = false;

    /**
     * Supplies track metadata and chunk descriptors in stream order; set to null when the last
     * reference is released.
     */
    private TrackReader chunkSource = null;
    /**
     * Number of holders: 1 from the constructor, raised by register and lowered by release;
     * resources are released when it reaches zero.
     */
    private int refCount = 0;
    /**
     * Position in tracks of the chosen audio track, or -1 until prepare picks one.
     */
    private int audioTrack = -1;
    /**
     * Position in tracks of the chosen video track, or -1 until prepare picks one.
     */
    private int videoTrack = -1;
    /**
     * A full queue is only grown while its buffered span is under this many seconds.
     */
    private double bufferSeconds = 5.0;

    /**
     * Start and length of the playback window in source time; a zero length means each track plays
     * to its own duration.
     */
    private RationalPair window = null;

    private long lastSampleOffset = 0;
    /**
     * Last byte before the first chunk found past the window end; 0 means the download has no end
     * limit.
     */
    private long endOffset;

    /**
     * Chunk already taken from chunkSource but not yet queued, kept so the next fill retries it
     * instead of losing it.
     */
    ChunkInfo pendingChunk = null;

    /**
     * One chunk's bytes and its times in microseconds, measured from the offset shared by all
     * tracks.
     */
    static final class QueuedSample {
        ChunkInfo chunk;
        byte[] data;
        long presentationTimeUs;
        long durationUs;
        // base time minus the track offset, in microseconds
        long adjustedTimeUs;
    }

    private int readState;

    /**
     * Sent to the download buffer as its user agent.
     */
    private String cacheKey = "";

    private Context context;

    /**
     * Nonzero once prepare's first fill hits end of data or a download failure; maybeThrowError
     * then throws.
     */
    private int errorCount = 0;

    /**
     * Per selected track: its ring queue, ExoPlayer format and time bookkeeping. offset and window
     * are in the track's timescale, pendingDiscontinuityUs holds Long.MIN_VALUE when no
     * discontinuity is pending, and decodeTimeUs is the latest queued presentation time.
     */
    static final class TrackState {
        SampleQueue queue = new SampleQueue(SampleQueue.DEFAULT_CAPACITY);
        MediaFormat format;
        boolean formatPending;
        Sample trackInfo;
        int trackIndex;
        long timescale;
        RationalPair window;
        Rational offset, start, end;
        long pendingDiscontinuityUs, decodeTimeUs;
        boolean endOfStream = false;
        long sampleOffset;
    }
    /**
     * Selected tracks in the order prepare added them; ExoPlayer's track indices refer to this
     * array.
     */
    TrackState[] tracks;

    /**
     * Maps a chunkSource track index to its position in tracks; entries for tracks that were not
     * selected keep the default 0.
     */
    private int[] trackToQueue;

    /**
     * Latest playback position from ExoPlayer; the lower bound for getBufferedPositionUs.
     */
    private long positionUs;

    private SeekableDownloadBuffer reader;
    /**
     * True from seekToUs until readData delivers a sample; a further seek in that span is ignored.
     */
    private boolean seeking;
    /**
     * Samples with an earlier time than this are flagged decode-only.
     */
    private long seekTimeUs;
    private URL sourceUrl;

    /**
     * Takes the first reference; a null window becomes zero start and zero length, so every track
     * plays its full duration.
     */
    public StreamSampleSource(TrackReader chunkSource, Context context,
                              RationalPair window, URL sourceUrl, String cacheKey) {
        this.chunkSource = chunkSource;
        chunkSource.release();

        refCount = 1;
        this.context = context;
        tracks = new TrackState[0];
        seeking = false;
        this.window = window;
        this.cacheKey = cacheKey;
        this.sourceUrl = sourceUrl;

        if (this.window == null) {
            this.window = new RationalPair(
                    new Rational(0, 1000000),
                    new Rational(0, 1000000));
        }

        this.readState = 1;
    }

    /**
     * Reads as many chunks as the downloaded bytes allow into the track queues. Returns when
     * nothing is buffered, when the next chunk lies outside the buffered range (kept in
     * pendingChunk), or when its track's queue is full and no queue is empty. Throws
     * EndOfDataException when the reader or chunkSource has no more data.
     */
    private void fillQueues() throws EndOfDataException, DownloadException {

        // Nothing can be read until prepare has opened the download buffer.
        if (reader == null) return;
        while (true) {
            long avail = 0;
            try {
                avail = reader.available();
            } catch (EndOfDataException e) {
                throw new EndOfDataException();
            }
            // No downloaded bytes yet; a later call resumes from the same place.
            if (avail == 0) return;
            // Try and read the next chunk into the sample queue. We can only read a chunk if
            // there's a free space in the queue.
            if (pendingChunk != null && tracks[trackToQueue[pendingChunk.track]].endOfStream) {
                // A chunk held for a track that already ended is dropped so it cannot block the
                // other tracks.
                pendingChunk = null;
            }

            // The held chunk is retried first so chunks are consumed in stream order.
            ChunkInfo chunk = (pendingChunk == null) ? chunkSource.readChunk(true): pendingChunk;
            if (chunk == null)
                throw new EndOfDataException();

            // queue is set only when the chunk's own track is full; mainQueueReady becomes true if
            // any track's queue is empty.
            TrackState queue = null;
            boolean mainQueueReady = false;
            long duration = 0;
            for (TrackState q : tracks) {
                if (chunk.track == q.trackIndex && q.queue.isFull()) {
                    SampleQueue sq = q.queue;

                    if (!sq.isEmpty()) {
                        // With one sample the span is just its duration.
                        if (sq.size == 1)
                            duration = sq.peek().durationUs;
                        else {
                            QueuedSample first = sq.peek();
                            // Tail slot is head+size-1 wrapped at capacity. Example: capacity 30,
                            // head 25, size 10 gives 34, wrapped to 4.
                            int index = sq.head + (sq.size - 1);
                            if (index+1 > sq.capacity)
                                index = sq.head + (sq.size - 1) - sq.capacity;

                            QueuedSample last = sq.samples[index];
                            // Buffered span from the first sample's start to the end of the last
                            // one.
                            duration = (last.adjustedTimeUs + last.durationUs) - (first.adjustedTimeUs);
                        }
                    }

                    // Grow only while under bufferSeconds of media is queued: 30 samples spanning
                    // 3 s grow to capacity 40, while 6 s of samples do not.
                    if (duration < (bufferSeconds * 1000000))
                        q.queue.grow();

                    queue = q;
                }

                mainQueueReady = mainQueueReady || q.queue.isEmpty();
                // Reset so the next track's span is measured from scratch.
                duration = 0;
            }

            if (queue != null) {
                if (mainQueueReady) {
                    // another track has run dry, so make room for this chunk anyway
                    if (queue.queue.isFull())
                        queue.queue.grow();
                } else {
                    // wait until the full queue has been drained
                    pendingChunk = chunk;
                    return;
                }
            }

            // A chunk starting before the read position is logged; the range check below then
            // holds it instead of reading.
            if (reader.position > chunk.offset) {
                Log.e("error", reader.position + "/" + chunk.offset);
            }

            // The size must fit in a Java byte array.
            if (chunk.size < 0 || chunk.size > Integer.MAX_VALUE) {
                throw new EndOfDataException();
            }

            // Read only when the whole chunk lies inside the buffered range from position to
            // position+avail.
            if (chunk.offset >= reader.position && chunk.offset+chunk.size <= reader.position+avail) {
                try {
                    // Skip any gap between the previous chunk's end and this chunk.
                    if (chunk.offset != reader.position)
                        this.reader.seek(chunk.offset);

                    byte[] bytes = new byte[(int) chunk.size];
                    long avail2 = reader.readBytes(bytes, chunk.size);
                    // No bytes came back, so the chunk is held and retried on a later call.
                    if (avail2 == 0) {
                        pendingChunk = chunk;
                        return;
                    }
                    QueuedSample sample = new QueuedSample();
                    sample.data = bytes;
                    sample.chunk = chunk;
                    // endTime is used directly as the sample's duration, converted to
                    // microseconds.
                    sample.durationUs = chunk.endTime.withDenominator(1000000).numerator;
                    pendingChunk = null;

                    for (TrackState q : tracks) {
                        if (q.trackIndex == chunk.track) {
                            // Chunks earlier than the track's first probed chunk are not queued.
                            if (chunk.startTime.numerator < q.start.numerator)
                                break;

                            // Presentation time is startTime minus the shared offset, in
                            // microseconds. Example: startTime 90000 and offset 45000 on a 90000
                            // timescale give 500000 us.
                            Rational adjusted = new Rational(
                                    sample.chunk.startTime.numerator - q.offset.numerator,
                                    sample.chunk.startTime.denominator)
                                    .withDenominator(1000000);

                            // decodeTimeUs keeps the latest queued time and feeds
                            // getBufferedPositionUs.
                            if (q.decodeTimeUs < adjusted.numerator)
                                q.decodeTimeUs = adjusted.numerator;

                            sample.presentationTimeUs = adjusted.numerator;
                            // When baseTime differs from startTime, adjustedTimeUs is taken from
                            // baseTime; this is the time later handed to ExoPlayer.
                            sample.adjustedTimeUs = sample.chunk.startTime.numerator == sample.chunk.baseTime.numerator ?
                                    sample.presentationTimeUs : new Rational(
                                    sample.chunk.baseTime.numerator - q.offset.numerator,
                                    sample.chunk.baseTime.denominator)
                                    .withDenominator(1000000).numerator;

                            SampleQueue sq = q.queue;
                            // Append at the tail slot, wrapping past capacity; the fullness checks
                            // above leave a slot free.
                            int index = sq.head + sq.size;
                            if (index >= sq.capacity)
                                index = sq.head + sq.size - sq.capacity;

                            sq.samples[index] = sample;
                            sq.size += 1;
                            break;
                        }
                    }
                } catch (EndOfDataException e) {
                    throw new EndOfDataException();
                } catch (DownloadException e) {
                    throw new EndOfDataException();
                }
            } else {
                // need to change download position to continue reading
                pendingChunk = chunk;
                // If the buffered bytes already reach endOffset, no more data will arrive, so
                // report end of data.
                if (endOffset > 0 && reader.position+avail == endOffset) {
                    throw new EndOfDataException();
                }
                // Stop here; the held chunk is retried after more bytes arrive or after a seek.
                break;
            }
        }
    }

    // prepare the sample source for reading
    @Override
    public final boolean prepare(long positionUs) {
        // On the first call, select tracks and probe their timing; every call then opens the
        // download if it is not open. Returns true when at least one track was selected, and
        // records fill failures in errorCount instead of throwing.
        if (!tracksPrepared) {
            tracksPrepared = true;
            int nTracks = chunkSource.getTrackCount();
            trackToQueue = new int[nTracks];

            // this loop determines the tracks that we want to download
            int audioTrackIndex = -1;
            Sample trackInfo;
            for (int i = 0; i < nTracks; i++) {
                trackInfo = chunkSource.readTrackInfo(i);
                // Every track is deselected first; only the chosen ones are selected again below.
                chunkSource.selectTrack(i, false);

                if (trackInfo.enabled) {
                    if (trackInfo.trackType == Sample.TYPE_VIDEO && videoTrack == -1) {
                        // we only want the first video track if multiple exist
                        videoTrack = tracks.length;

                        trackToQueue[i] = videoTrack;
                        TrackState track = new TrackState();
                        track.formatPending = true;
                        track.pendingDiscontinuityUs = 0l;
                        track.trackInfo = trackInfo;
                        track.timescale = trackInfo.timescale;
                        track.trackIndex = i;
                        // The track window is start and length in the track timescale; a zero
                        // window length falls back to the track's duration.
                        track.window = new RationalPair(
                                window.first.withDenominator(trackInfo.timescale),
                                (window.second.numerator > 0 ? window.second : trackInfo.duration)
                                        .withDenominator(trackInfo.timescale));

                        chunkSource.selectTrack(i, true);

                        // Duration is the window length in microseconds; fields given as -1 are
                        // left unknown.
                        track.format = new MediaFormat(
                                String.valueOf(trackInfo.trackId),    // id of track
                                trackInfo.mimeType,                      // mime type
                                -1,
                                -1,
                                track.window.second.withDenominator(1000000).numerator,     // duration
                                trackInfo.width,                          // width
                                trackInfo.height,                        // height
                                0,
                                1.0f,
                                -1,
                                -1,
                                null,                                    // language
                                Long.MAX_VALUE,
                                trackInfo.initData,
                                false,
                                -1,
                                -1);

                        // Append to tracks by copying into an array one larger.
                        TrackState[] tracksNew = new TrackState[tracks.length+1];
                        System.arraycopy(this.tracks, 0, tracksNew, 0, this.tracks.length);
                        tracksNew[this.tracks.length] = track;
                        this.tracks = tracksNew;

                    } else if (trackInfo.trackType == Sample.TYPE_AUDIO && audioTrack == -1) {
                        // Same setup as video, but the format carries channel count and sample
                        // rate instead of width and height.
                        TrackState track = new TrackState();
                        audioTrack = tracks.length;
                        track.trackInfo = trackInfo;

                        track.formatPending = true;
                        trackToQueue[i] = audioTrack;
                        track.trackIndex = i;
                        track.timescale = trackInfo.timescale;
                        track.window = new RationalPair(
                                window.first.withDenominator(trackInfo.timescale),
                                (window.second.numerator > 0 ? window.second : trackInfo.duration)
                                        .withDenominator(trackInfo.timescale));
                        track.pendingDiscontinuityUs = 0l;

                        chunkSource.selectTrack(i,true);
                        track.format = new MediaFormat(
                                String.valueOf(trackInfo.trackId),    // id of track
                                trackInfo.mimeType,                      // mime type
                                -1,
                                -1,
                                track.window.second.withDenominator(1000000).numerator,     // duration
                                -1,                                      // width
                                -1,                                      // height
                                -1,
                                -1,
                                trackInfo.channelCount,
                                (int) trackInfo.sampleRate,
                                "eng",                                   // language
                                Long.MAX_VALUE,
                                trackInfo.initData,
                                false,
                                -1,
                                -1);

                        TrackState[] tracksNew = new TrackState[tracks.length+1];
                        System.arraycopy(this.tracks, 0, tracksNew, 0, this.tracks.length);
                        tracksNew[this.tracks.length] = track;
                        this.tracks = tracksNew;
                    }

                }
            }

            // Put the chunk reader at the window start before probing.
            long startTimeUs = window.first.withDenominator(1000000).numerator;
            this.chunkSource.seekTo(startTimeUs);

            Rational earliestTime = null;
            ChunkInfo chunk = null;
            // With a window set, probe both the first chunk of each track and the byte offset
            // where the window ends.
            if (window.first.numerator > 0 || window.second.numerator > 0) {
                chunk = chunkSource.readChunk(true);
                TrackState queue;
                int i = 0;
                // Scan until each selected track has a first chunk, recording its start time, base
                // time and byte offset and the earliest start across tracks.
                while (chunk != null) {
                    queue = tracks[trackToQueue[chunk.track]];
                    if (queue.start == null) {
                        queue.start = chunk.startTime;
                        queue.end = chunk.baseTime;
                        queue.sampleOffset = chunk.offset;
                        ++i;
                        if (earliestTime == null || (earliestTime.withDenominator(1000000).numerator >
                                chunk.startTime.withDenominator(1000000).numerator))
                            earliestTime = chunk.startTime;
                        if (i == tracks.length)
                            break;
                    }
                    chunk = chunkSource.readChunk(true);
                }

                // All tracks subtract the same earliest start, which keeps audio and video
                // aligned.
                for (TrackState q : tracks) {
                    q.offset = earliestTime.withDenominator(q.timescale);
                }

                // get the end time
                if (window.second.withDenominator(1000000).numerator > 3000000)
                    this.chunkSource.seekTo(window.first.withDenominator(1000000).numerator +
                            window.second.withDenominator(1000000).numerator - 1000000);
                else
                    this.chunkSource.seekTo(window.first.withDenominator(1000000).numerator);

                // The seek above starts the end scan 1 s before the window end for windows over 3
                // s; otherwise it scans from the window start. Example: start 10 s and length 20 s
                // seek to 29 s.
                i = 0;
                chunk = chunkSource.readChunk(false);

                while (chunk != null) {
                    queue = tracks[trackToQueue[chunk.track]];

                    // the chunk lies past the end of the window
                    if (chunk.startTime.numerator >=
                            queue.window.first.numerator + queue.window.second.numerator) {
                        // endOffset becomes the largest byte before any chunk that starts at or
                        // past its track's window end.
                        this.endOffset = Math.max(this.endOffset, chunk.offset - 1);

                        // i counts changes of track among chunks past the window end; the scan
                        // stops once it equals the number of tracks.
                        if (audioTrackIndex != queue.trackIndex) {
                            audioTrackIndex = queue.trackIndex;
                            ++i;
                            if (i == tracks.length)
                                break;
                        }
                    }
                    chunk = chunkSource.readChunk(false);
                }

                // Rewind to the window start for playback.
                this.chunkSource.seekTo(window.first.withDenominator(1000000).numerator);
            } else {
                // Without a window there is no end limit; only the first chunk of each track is
                // probed.
                this.endOffset = 0;
                chunk = this.chunkSource.readChunk(false);
                TrackState queue;
                int i = 0;
                while (chunk != null) {
                    queue = tracks[trackToQueue[chunk.track]];
                    if (queue.start == null) {
                        queue.start = chunk.startTime;
                        queue.end = chunk.baseTime;
                        queue.sampleOffset = chunk.offset;
                        ++i;
                        if (earliestTime == null || (earliestTime.withDenominator(1000000).numerator >
                                chunk.startTime.withDenominator(1000000).numerator))
                            earliestTime = chunk.startTime;
                        if (i == tracks.length)
                            break;
                    }
                    chunk = this.chunkSource.readChunk(false);
                }

                for (TrackState q : tracks) {
                    q.offset = earliestTime.withDenominator(q.timescale);
                }
            }
        }

        // Open the download once tracks exist: take the first chunk, seeking to the window start
        // only when none is held, start the buffer at its byte offset, and fill the queues.
        if (reader == null && tracks.length > 0) {
            if (reader == null) {
                if (pendingChunk == null)
                    this.chunkSource.seekTo(window.first.withDenominator(1000000).numerator);
                pendingChunk = this.chunkSource.readChunk(true);
                lastSampleOffset = pendingChunk.offset;

                try {
                    final StringBuilder sb = new StringBuilder();
                    sb.append(String.valueOf(pendingChunk.offset));
                    sb.append("+");
                    sb.append(String.valueOf(pendingChunk.size));
                    sb.append("=");
                    sb.append(String.valueOf(pendingChunk.offset + pendingChunk.size));
                    sb.append("/");
                    sb.append(String.valueOf(pendingChunk.track));
                    sb.append("/");
                    sb.append(String.valueOf(pendingChunk.keyframe));

                    reader = new SeekableDownloadBuffer(sourceUrl);
                    reader.userAgent = cacheKey;
                    // Stop the download at the window's end byte when one was found.
                    if (endOffset > 0) {
                        reader.setEndPosition(endOffset);
                    }

                    reader.startAt(pendingChunk.offset, 264 * 1024, 10);
                    try {
                        fillQueues();
                    } catch (EndOfDataException e) {
                        // Failures are kept for maybeThrowError rather than thrown from prepare.
                        errorCount = 1;
                        e.printStackTrace();
                    } catch (DownloadException e) {
                        e.printStackTrace();
                        errorCount = 1;
                    }
                } catch (EndOfDataException e) {
                    errorCount = 1;
                }
            }
            this.readState = 2;
        }

        return this.tracks.length > 0;
    }

    @Override
    public final int getTrackCount() {
        return tracks.length;
    }

    // format of the given track
    @Override
    public final MediaFormat getFormat(int track) {
        return tracks[track].format;
    }

    // read the next sample and return the result
    @Override
    public final int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder buffer) {
        // Order of steps: wait until the discontinuity has been read, fill the queues, report the
        // format once, then pop one sample into the holder.
        this.positionUs = positionUs;
        if (tracks.length == 0)
            return -2; // nothing read

        // Until readDiscontinuity has consumed the pending position, no data is handed out.
        if (tracks[track].pendingDiscontinuityUs != Long.MIN_VALUE) {
            return -2;
        }
        TrackState queue = tracks[track];
        // Cleared each call and set again only if this call finds the track finished.
        queue.endOfStream = false;
        int i;
        try {
            fillQueues();
        } catch (EndOfDataException e) {
            // End of data only ends this track once its queue is drained; samples already queued
            // are still delivered.
            if (queue.queue.isEmpty()) {
                queue.endOfStream = true;
                return -1; // end of stream
            }
        } catch (DownloadException e) {
            // A download error with samples still queued lets delivery continue.
            if (queue.queue.isEmpty())
                return -2;
        }

        // The format is reported before the first sample, and again after reset sets
        // formatPending.
        if (queue.formatPending) {
            queue.formatPending = false;
            formatHolder.format = queue.format;
            return -4; // format read
        }

        if (queue.queue.isEmpty() || buffer == null) {
            return -2;
        }

        SampleQueue sq = queue.queue;

        // Pop from the ring head, nulling the slot and wrapping head to 0 at capacity.
        sq.size -= 1;
        QueuedSample sample = sq.samples[sq.head];
        sq.samples[sq.head] = null;
        sq.head += 1;
        if (sq.head >= sq.capacity)
            sq.head = 0;

        // make sure the holder's buffer has room for the sample
        buffer.size = sample.data.length;
        buffer.ensureSpaceForWrite(buffer.size);

        if (track == videoTrack && queue.format.mimeType.equals("video/avc")
                && sample.data.length >= ((AvcConfig.NalConfig) queue.trackInfo.codecConfig).nalLengthSize) {
            // replace the length prefix of the first NAL unit with a start code
            AvcConfig.NalConfig config = (AvcConfig.NalConfig) queue.trackInfo.codecConfig;
            // Right-align the length prefix into a 4-byte big-endian header: with nalLengthSize 2,
            // the prefix bytes go to header[2] and header[3].
            int index = 4 - config.nalLengthSize;
            byte[] header = {0, 0, 0, 0};
            int offset = 0;
            for (; index < 4; index++) {
                header[index] = sample.data[offset];
                offset++;
            }
            // Decode the length. Example: prefix bytes 00 00 01 2C give 300.
            long nalLength = (header[0] & 0xffL) << 24 | (header[1] & 0xffL) << 16
                    | (header[2] & 0xffL) << 8 | header[3] & 0xffL;
            // Clamp the copy to the bytes after the prefix and to the buffer room left after the
            // 4-byte start code. Example: a 1000-byte sample with a 4-byte prefix and length 1200
            // is cut to 996.
            long maxNalLength = Math.max(0, Math.min(sample.data.length - config.nalLengthSize,
                    buffer.data.remaining() - 4));
            if (nalLength > maxNalLength)
                nalLength = maxNalLength;
            header[0] = 0;
            header[1] = 0;
            header[2] = 0;
            header[3] = 1;
            // Write the start code, then nalLength bytes taken from just after the prefix.
            buffer.data.put(header, 0, 4);
            buffer.data.put(sample.data, config.nalLengthSize, (int) nalLength);
        } else {
            buffer.data.put(sample.data, 0, sample.data.length);
        }
        // ExoPlayer gets adjustedTimeUs, which follows baseTime when it differs from startTime.
        buffer.timeUs = sample.adjustedTimeUs;
        buffer.flags = 0;
        // key frame flag
        buffer.flags |= track == audioTrack ? 1 : sample.chunk.keyframe ? 1 : 0;
        // decode-only flag
        buffer.flags |= buffer.timeUs < this.seekTimeUs | buffer.timeUs < 0 ? 0x8000000 : 0;
        // A sample at or past the window length ends the track: its queue is cleared and end of
        // stream is returned instead of the sample.
        i = (int) (buffer.timeUs >= this.tracks[track].window.second.
                withDenominator(1000000).numerator ? 1 : 0);

        if (i != 0) {
            tracks[track].queue.clear();
            queue.endOfStream = true;
            return -1;
        }

        // The first sample delivered after a seek allows the next seek.
        if (seeking)
            seeking = false;

        return -3; // sample read
    }

    // seek to the given position
    @Override
    public final void seekToUs(long timeUs) {
        // Every queue is reset to the new position; a seek requested before the previous one has
        // delivered a sample is ignored.
        this.positionUs = timeUs;
        if (timeUs < 0)
            timeUs = 0;

        if (seeking)
            return;

        this.seeking = true;
        // ExoPlayer time counts from the window start, so it is added back to get source time.
        // Example: window start 10 s and seek 5 s give 15 s.
        long sourceTimeUs = timeUs + this.window.first.withDenominator(1000000).numerator;

        this.chunkSource.seekTo(sourceTimeUs);
        this.pendingChunk = null;

        // The first chunk at the new position is held so fillQueues reads it first.
        this.pendingChunk = this.chunkSource.readChunk(true);
        // no chunk is left at or past the end of the media
        if (pendingChunk != null) {
            lastSampleOffset = pendingChunk.offset;
            long writeTimeUs = new Rational(pendingChunk.startTime.numerator -
                tracks[trackToQueue[pendingChunk.track]].offset.numerator,
                pendingChunk.startTime.denominator).withDenominator(1000000).numerator;

            final StringBuilder sb = new StringBuilder();
            sb.append(writeTimeUs);
        }

        this.seekTimeUs = timeUs;
        // Each track gets a discontinuity at the seek time, which readData waits on, and
        // decodeTimeUs restarts from there.
        for (TrackState q : tracks) {
            q.pendingDiscontinuityUs = timeUs;
            q.decodeTimeUs = this.seekTimeUs;
            q.queue.clear();
            q.endOfStream = false;
        }

        if (pendingChunk != null) {
            final StringBuilder sb2 = new StringBuilder();
            sb2.append(String.valueOf(pendingChunk.offset));
            sb2.append("+");
            sb2.append(String.valueOf(pendingChunk.size));
            sb2.append("=");
            sb2.append(String.valueOf(pendingChunk.offset + pendingChunk.size));
            sb2.append("/");
            sb2.append(String.valueOf(pendingChunk.track));
            sb2.append("/");
            sb2.append(String.valueOf(pendingChunk.keyframe));

            try {
                // Move the download to the held chunk's bytes; failures here are only printed.
                reader.seek(pendingChunk.offset);
            } catch (EndOfDataException e) {
                e.printStackTrace();
            } catch (DownloadException e) {
                e.printStackTrace();
            }
        }
    }

    // position up to which samples are buffered
    @Override
    public final long getBufferedPositionUs() {
        // Furthest queued time across tracks, never below the playback position.
        long result = this.positionUs;
        for (TrackState q : tracks)
            result = Math.max(result, q.decodeTimeUs);
        return result;
    }

    // fill the queues and report whether the track has a sample ready
    @Override
    public final boolean continueBuffering(int track, long positionUs) {
        // Negative positions are treated as 0.
        this.positionUs = positionUs < 0 ? 0 : positionUs;
        if (tracks.length == 0)
            return false;

        try {
            fillQueues();
        } catch (EndOfDataException e) {
            // After end of data, buffering is over when the queue is empty or its head already
            // lies past the window length.
            if (tracks[track].queue.isEmpty()) {
                return false;
            } else if (tracks[track].queue.peek().adjustedTimeUs > tracks[track].window.second.
                    withDenominator(1000000).numerator)
                return false;
        } catch (DownloadException e) {
            return false;
        }
        return !tracks[track].queue.isEmpty();
    }

    // pending discontinuity of the track, or Long.MIN_VALUE if there is none
    @Override
    public final long readDiscontinuity(int track) {
        // A track index outside tracks has no discontinuity.
        if (this.tracks.length <= track)
            return Long.MIN_VALUE;

        // The pending position is returned once and then cleared, which lets readData deliver data
        // again.
        if (this.tracks[track].pendingDiscontinuityUs != Long.MIN_VALUE) {
            long r = this.tracks[track].pendingDiscontinuityUs;
            this.tracks[track].pendingDiscontinuityUs = Long.MIN_VALUE;
            return r;
        }
        return Long.MIN_VALUE;
    }

    @Override
    public final void maybeThrowError() throws IOException {
        // chunkSource errors surface first; otherwise a failure recorded by prepare throws an
        // IOException.
        this.chunkSource.checkForError();
        if (errorCount > 0)
            throw new IOException();
    }

    @Override
    public final SampleSource.SampleSourceReader register() {
        // Each register must be matched by one release.
        refCount++;
        return this;
    }

    // enable the track for reading from the given position
    @Override
    public final void enable(int track, long positionUs) {
        this.positionUs = positionUs;
        // Enabling sets a discontinuity at the start position, so readData waits until it is read.
        tracks[track].pendingDiscontinuityUs = positionUs;
    }

    // stop reading the track
    @Override
    public final void disable(int track) {
        tracks[track].queue.clear();
    }

    @Override
    public final void release() {
        // Calls after the count reaches zero are ignored; the last release flushes chunkSource and
        // stops the download.
        if(refCount == 0)
            return;

        refCount--;
        if(refCount == 0) {
            if(chunkSource != null) {
                chunkSource.flush();
                chunkSource = null;
            }
            if(reader != null) {
                reader.stop();
            }
        }
    }

    /**
     * Returns to the state before the download opened, so the next prepare reopens the buffer at
     * the window start. Queues are cleared and formats re-sent only when a reader existed.
     */
    public final void reset() {
        this.seeking = false;
        this.seekTimeUs = 0;
        this.pendingChunk = null;
        if(reader != null) {
            reader.stop();
            reader = null;

            for (TrackState track : tracks) {
                track.queue.clear();
                track.endOfStream = false;
                track.formatPending = true;
            }
        }
        this.readState = 1;
    }

    /**
     * Ring buffer of samples: head is the oldest slot, size the count, and slots wrap at capacity.
     * fillQueues and readData index samples, head and size directly rather than through methods.
     */
    static final class SampleQueue {
        public static int DEFAULT_CAPACITY = 30;

        QueuedSample[] samples;
        int capacity, size, head;

        public SampleQueue(int capacity) {
            this.capacity = capacity;
            samples = new QueuedSample[capacity];
            size = 0;
            head = 0;
        }

        public void clear() {
            Arrays.fill(samples, null);
            this.size = 0;
            this.head = 0;
        }

        /**
         * Unrolls the ring into a larger array starting at index 0. Example: capacity 30, head 25,
         * size 30 copies slots 25-29 then 0-24, leaving head 0 and capacity 40.
         */
        public void grow() {
            int incr = 10;
            QueuedSample[] newArr = new QueuedSample[this.capacity + incr];
            // copy from head to the end of the old array, then the wrapped-around part
            int end = this.capacity-this.head;
            if(end > this.size)
                end = this.size;
            System.arraycopy(this.samples, this.head, newArr, 0, end);
            if(this.head > 0)
                System.arraycopy(this.samples, 0, newArr, end, this.size-end);
            this.head = 0;
            this.capacity += incr;
            this.samples = newArr;
        }

        public boolean isEmpty() {
            return this.size == 0;
        }

        public StreamSampleSource.QueuedSample peek() {
            // Gives null on an empty queue, since popped and cleared slots are set to null.
            return samples[this.head];
        }

        public boolean isFull() {
            return (this.size >= this.capacity);
        }
    }
}
