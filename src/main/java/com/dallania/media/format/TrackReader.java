/*
 * Contract for reading tracks: count and select them, read each track's info and chunks, seek,
 * flush, report errors and release.
 */
package com.dallania.media.format;

import java.io.IOException;

public interface TrackReader {

	public void flush();

    public void release();

	public void seekTo(long positionUs);

    public void checkForError() throws IOException;

	public int getTrackCount();

	public ChunkInfo readChunk(boolean _keySync);

	public Sample readTrackInfo(int _track);

	public void selectTrack(int _index, boolean _enable);

}
