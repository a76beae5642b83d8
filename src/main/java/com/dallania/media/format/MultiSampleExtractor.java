/*
 * Plays several ExoPlayer sample sources back to back as one SampleSource, each owning a segment
 * of a combined microsecond timeline. Calls go to currentExtractor with times shifted by its
 * segment start, and sample and discontinuity times are shifted back. When every track of the
 * current source ends, readData moves to the next source and re-sends formats; a follower may be
 * prepared early. A seek marks all tracks pending, so reads return NOTHING_READ until
 * readDiscontinuity reports the position.
 */
package com.dallania.media.format;

import android.os.Handler;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.dallania.math.RationalPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public final class MultiSampleExtractor implements SampleSource, SampleSource.SampleSourceReader {

	/**
	 * Indexed like extractors; first.numerator is the segment start used for every time shift.
	 */
	public ArrayList<RationalPair> segments;
	public ArrayList<RationalPair> pendingSegments;

	public ArrayList<StreamSampleSource> extractors;

    // current
	public int currentIndex;
	public StreamSampleSource currentExtractor;
	/**
	 * Passed to copyWithSubsampleOffsetUs on every format handed out; the constructor sets it to
	 * 0.
	 */
	public long sampleOffset;

    private ReentrantLock lock;
    /**
     * Starts at 1. Each register() call adds one and must be matched by one release() call.
     */
    private int refCount = 0;
    private long currentTimeUs = 0;

    // internal
    private Handler eventHandler;

	/**
	 * The following source prepared early, or null; gotoMedia clears it.
	 */
	StreamSampleSource nextExtractor;

	private long seekTargetUs;
	/**
	 * Per-track seek position awaiting readDiscontinuity, Long.MIN_VALUE when none; track indices
	 * must stay below 4.
	 */
	private long pendingSeekUs[];

	/**
	 * Set per track when the next readData must return the format before any sample.
	 */
	private boolean needFormat[];

	public MultiSampleExtractor(Handler _eventHandler) {
        extractors = new ArrayList<StreamSampleSource>();

		currentIndex = 0;
		refCount = 1;
		sampleOffset = 0;

        eventHandler = _eventHandler;

        segments = new ArrayList<RationalPair>();
		pendingSegments = new ArrayList<RationalPair>();

		seekTargetUs = 0;
		pendingSeekUs = new long[4];
		currentExtractor = null;
		nextExtractor = null;

		needFormat = new boolean[4];

		for (int i = 0; i < needFormat.length; i++) {
			needFormat[i] = true;
		}

		for (int i = 0; i < pendingSeekUs.length; i++) {
			pendingSeekUs[i] = Long.MIN_VALUE;
		}

		lock = new ReentrantLock();

        new StringBuilder("MWCMultipleSampleExtractor:").append(Thread.currentThread().getId());
	}

	/**
	 * Appends a source; outputSpan is its place on the combined timeline, kept in microseconds.
	 */
	public void addSource(StreamSampleSource source, RationalPair span, RationalPair outputSpan) {
		// The three lists grow together so one index addresses all of them; the first source added
		// becomes current.
		extractors.add(source);
		segments.add(outputSpan.scaleToMicros());
		pendingSegments.add(span);
		if (currentExtractor == null) {
			currentExtractor = source;
		}
	}

	/**
	 * Ignores out-of-range or unchanged indices. Otherwise it resets every source except the
	 * target, so a follower prepared early keeps its state. It then requests all formats again,
	 * prepares the target from 0, posts message 99 with the index, and preloads the next source
	 * when the target lasts at most 5,000,000 µs.
	 */
	private void gotoMedia(int _index) {
        new StringBuilder("MWCMultipleSampleExtractor gotToMedia:").
                append(Thread.currentThread().getId());

		if ((_index >= this.extractors.size())) {
            return;
        }

		if (_index != this.currentIndex) {
			nextExtractor = null;
			for (int i = 0; i < extractors.size(); i++) {
				StreamSampleSource extractor = extractors.get(i);
				if (extractor != null && i != _index) {
					extractor.reset();
				}
			}

			currentExtractor = null;

			for (int i = 0; i < needFormat.length; i++) {
				needFormat[i] = true;
			}

			currentIndex = _index;

            currentExtractor = extractors.get(_index);
            currentExtractor.prepare(0);

            eventHandler.obtainMessage(99, _index, 0, (Object) this).
                    sendToTarget();

            if (currentExtractor.getFormat(0).durationUs <= 5000000) {
                prepareNextExtractor();
            }
        }
    }

	/**
	 * Returns the cached follower, or currentExtractor itself at the last source without caching
	 * it. Otherwise it prepares the next source, seeks it to 0 and reads one discontinuity per
	 * current track before caching it.
	 */
	private StreamSampleSource prepareNextExtractor() {
		if (nextExtractor != null)
			return nextExtractor;

		if (currentIndex + 1 >= extractors.size())
			return currentExtractor;

		StreamSampleSource source = extractors.get(currentIndex+1);
		source.prepare(0);
        source.seekToUs(0);

        for (int i = 0; i < currentExtractor.tracks.length; i++) {
            source.readDiscontinuity(i);
        }

		nextExtractor = source;
		return nextExtractor;
	}

	/*
    	Wraps n extractors, each reading a single media, to support playback
    	of n media seamlessly ( appears as a single media )

    	Each segment starts at Ts = 0, so positions are shifted by the
    	segment start time.
     */
	@Override
	public int readData(int track, long positionUs, MediaFormatHolder formatHolder,
			SampleHolder ioBuffer) {

        if (currentExtractor == null) {
            return -1;
        }

        currentTimeUs = positionUs;
		// While a seek is pending for this track, reads return -2 until readDiscontinuity(int) consumes it.
		if (pendingSeekUs[track] != Long.MIN_VALUE) {
			return -2;
		}

		RationalPair clip = segments.get(currentIndex);
		// Source-local position: 12,500,000 µs in a segment starting at 12,000,000 asks the source
		// for 500,000.
		long clipStart = clip.first.numerator;

		// send the format to the caller...
		if (needFormat[track]) {
			formatHolder.format = currentExtractor.getFormat(track).copyWithSubsampleOffsetUs(
					sampleOffset);
			needFormat[track] = false;
            if (track == 0) {
                ((MediaFormat) formatHolder.format).toString();
            }
            return -4;
		}

		StreamSampleSource active = currentExtractor;
		int activeIndex = currentIndex;

		// read a sample from the current media
		int result = currentExtractor.readData(track, positionUs - clipStart, formatHolder, ioBuffer);
        if (result == -4) {
            needFormat[track] = false;
            formatHolder.format =
                    formatHolder.format.copyWithSubsampleOffsetUs(sampleOffset);
            ((MediaFormat) formatHolder.format).toString();
            if (track == 0) {
                ((MediaFormat) formatHolder.format).toString();
            }
        }

		// end of the stream, in which case we switch to the next media
		if (result == -1) {

			boolean eos = true;

			// eos stays true only if every track of the current source has ended.
			for (int i = 0; i < currentExtractor.tracks.length; i++) {
                if (currentExtractor.tracks[i].endOfStream) {
                    eos = true;
                } else {
                    eos = false;
                    break;
                }
			}

			if (eos) {

				// Switching returns NOTHING_READ so the caller retries and first gets the new
				// format; only the last source reports end of stream.
				if (activeIndex < extractors.size() - 1) {
					activeIndex += 1;
					gotoMedia(activeIndex);
					return -2;
				} else {
					return -1;
				}

			} else {

                // Only this track ended: read it from the follower if one is prepared, else from
                // the current source again, using that source's segment start.
                if (nextExtractor != null) {
                    active = prepareNextExtractor();
                    activeIndex = extractors.indexOf(active);
				}

				clip = segments.get(activeIndex);
				clipStart = clip.first.numerator;

                result = active.readData(track, positionUs - clipStart, formatHolder, ioBuffer);

                if (result == -4) {
                    formatHolder.format =
                            formatHolder.format.copyWithSubsampleOffsetUs(sampleOffset);
                    if (track == 0) {
                        ((MediaFormat) formatHolder.format).toString();
                    }
                    return -4;
                }
			}

		}

		clip = segments.get(this.currentIndex);

		// close to the end of the current segment: prepare the next media
		long bufferedUs = clip.second.numerator - active.getBufferedPositionUs();
		int lastIndex = activeIndex;
		// Preload when no follower exists, the gap between second.numerator and the active
		// buffered position is positive and under 2,000,000 µs, and second.numerator is at least
		// 10,000,000. For example, 30,000,000 minus 28,500,000 leaves 1,500,000 and qualifies.
		if ((bufferedUs < 2000000 && bufferedUs > 0) &&
                nextExtractor == null &&
                clip.second.numerator >= 10000000) {
			if (activeIndex == this.currentIndex) {
				lastIndex = activeIndex + 1;
			}
			prepareNextExtractor();
		}

        // must be synced to the active segment's time line
		if (ioBuffer != null && result == -3) {
			clip = segments.get(activeIndex);
            // A sample at 500,000 µs in a segment starting at 12,000,000 is stamped 12,500,000.
            ioBuffer.timeUs += clip.first.numerator;
        }

		// END_OF_STREAM passes through only when lastIndex reaches the final source; otherwise it
		// becomes NOTHING_READ.
		if (lastIndex >= extractors.size() - 1 && (result == -1)) {
            return -1;
        }

        if (result == -1) {
			return -2;
		}

		return result;
	}

	// --- delegates back to the media
    @Override
	public MediaFormat getFormat(int _track) {
		MediaFormat media = currentExtractor.getFormat(_track).copyWithSubsampleOffsetUs(sampleOffset);
		return media;
	}

    @Override
	public SampleSource.SampleSourceReader register() {
		// Each call must be paired with one release; the same object serves as the reader.
		lock.lock();
        refCount++;
		lock.unlock();
		return this;
	}

    @Override
	public boolean continueBuffering(int _track, long _time) {
        currentTimeUs = _time;

        if (currentExtractor == null) {
            return false;
        }

        // Computed before the || so the follower keeps buffering even when the current source
        // returns true. The follower gets the unshifted time, while the current source gets the
        // segment-local one.
        boolean nextBuffered = nextExtractor != null
                ? nextExtractor.continueBuffering(_track, _time) : false;

        RationalPair clip = segments.get(currentIndex);
        long clipStart = clip.first.numerator;

        return currentExtractor.continueBuffering(_track, _time - clipStart) || nextBuffered;
	}

    @Override
	public boolean prepare(long _time) {
		this.currentTimeUs = _time;
		boolean prepared = currentExtractor.prepare(_time);
		return prepared;
	}

    @Override
	public long readDiscontinuity(int _track) {

        if (currentExtractor == null) {
            return Long.MIN_VALUE;
        }

		// A discontinuity from the current source clears the pending seek and is shifted onto the
		// combined timeline. Failing that, a pending seek is returned once and cleared, which
		// unblocks readData for the track.
		long diff = currentExtractor.readDiscontinuity(_track);

        if (diff != Long.MIN_VALUE) {
			pendingSeekUs[_track] = Long.MIN_VALUE;
            RationalPair clip = segments.get(currentIndex);
			diff += clip.first.numerator;
			return diff;
        }

		if (pendingSeekUs[_track] != Long.MIN_VALUE) {
			diff = pendingSeekUs[_track];
			pendingSeekUs[_track] = Long.MIN_VALUE;
			return diff;
		}

		return Long.MIN_VALUE;
	}

    @Override
	public void maybeThrowError() throws IOException {
        currentExtractor.maybeThrowError();
	}

	@Override
	public void seekToUs(long _time) {

		int index = -1;
		if (_time <= 0) {
			index = 0;
		} else {

			// Take segment starts of 0, 10,000,000 and 20,000,000 µs and a seek to 15,000,000: the
			// first two match, the loop keeps the later one (index 1), and the source seeks to
			// 5,000,000.
			for (int i = 0; i < segments.size(); i++) {
				RationalPair clip = segments.get(i);
				// also accept positions up to 2 ms before the segment start
				if (!(_time >= clip.first.numerator || (Math.abs(_time - clip.first.numerator) < 2000))) {
					continue;
				}

				if (clip.first.denominator > 0) {
					index = i;
				}
			}

		}

		if (index >= 0) {
			gotoMedia(index);
		}

		// Every track slot is marked, so reads of all tracks return -2 until each is cleared
		// through readDiscontinuity(int).
		for (int i = 0; i < pendingSeekUs.length; i++) {
			pendingSeekUs[i] = _time;
		}

		this.seekTargetUs = _time;

		RationalPair rational = segments.get(index);
		currentExtractor.seekToUs(_time - rational.first.numerator);
	}

	@Override
	public int getTrackCount() {
		return currentExtractor.tracks.length;
	}

	@Override
	public long getBufferedPositionUs() {

        if (currentExtractor == null) {
            return -1;
        }

        // The source after the current one adds its buffered position: a segment start of
        // 10,000,000, plus 4,000,000 for the current source, plus 1,000,000 for the next gives
        // 15,000,000 µs.
        int index = extractors.indexOf(currentExtractor) + 1;

        long longest = 0;
        if (index + 1 <= extractors.size()) {
            longest += extractors.get(index).getBufferedPositionUs();
        }
        longest += currentExtractor.getBufferedPositionUs();

        RationalPair clip = segments.get(this.currentIndex);

        return clip.first.numerator + longest;
	}

	@Override
	public void enable(int _track, long _time) {
		// The next read of this track returns its format; the source is enabled in segment-local
		// time.
		needFormat[_track] = true;
		currentExtractor.enable(_track, _time - segments.get(currentIndex).first.numerator);
	}

	@Override
	public void disable(int _track) {
		currentExtractor.disable(_track);
	}

	@Override
	public void release() {
        lock.lock();
        // Calls at zero do nothing; the call that reaches zero releases every source.
        if (this.refCount != 0) {
            this.refCount--;

            if (refCount == 0) {
                for (StreamSampleSource source : extractors) {
                    source.release();
                }
            }
        }

		lock.unlock();
	}

}
