package com.dallania.download;

import java.net.URL;

public final class SeekableDownloadBuffer extends DownloadBuffer {

    public SeekableDownloadBuffer(URL u) {
        super(u);
    }

    /**
     * Offset of last read item
     */
    private int chunkOffset = 0;

    /**
     * Indicator of current read position
     */
    public long position = 0;
    /**
     * Last chunk which has been read
     */
    private Chunk currentChunk;

    /**
     * Read the buffer for long requested number of bytes.
     *
     * @param dst destination array
     * @param size number of bytes to read
     * @return number of bytes read
     * @throws com.dallania.download.DownloadException
     */
    public final int readBytes(byte[] dst, long size) throws DownloadException, EndOfDataException {
        // not enough data to fulfill the request
        if (this.available() < size) return 0;

        // number of transferred bytes
        long transferred = 0;

        // use currently active chunk in memory
        Chunk c = currentChunk;

        // read from buffer as long data is needed or data is available
        while (transferred < size) {

            if (c == null) {

                try {

                    // take next available chunk
                    c = this.nextChunk();
                } catch (final DownloadException ex) {

                    /*
                     * Re-throw exception if no data has been read
                     * Otherwise, give what you have and return
                     */
                    if (transferred == 0) {

                        throw ex;
                    }

                    break;
                }
            }

            // check if there are any available chunks
            if (c == null) {

                break;
            }

            // number of bytes left in current buffer
            final int left = (int) (c.length - chunkOffset);

            if (left >= (size - transferred)) {

                // copy partial chunk data to dst
                System.arraycopy(c.data, chunkOffset, dst, (int) transferred,
                        (int) (size - transferred));

                // increase offset
                chunkOffset += (size - transferred);

                // increase transferred size
                transferred = size;

                // reset current chunk if read to the end
                if (c.length <= chunkOffset) {

                    chunkOffset = 0;
                    c = null;
                }
            } else {

                // copy the rest of chunk's data into the destination
                System.arraycopy(c.data, chunkOffset, dst, (int) transferred,
                        left);

                // increase transferred number of bytes
                transferred += left;

                // reset pointer
                chunkOffset = 0;

                // set current chunk to null
                c = null;
            }
        }

        // update current read position
        position += transferred;

        // update current chunk
        currentChunk = c;

        return (int) transferred;
    }

    @Override
    public final void startAt(long pos, long chunkSize, int maxChunks) throws EndOfDataException {

        // set position to the requested one
        super.startAt(pos, chunkSize, maxChunks);

        position = pos;

    }

    /**
     * Returns amount of data which can be read without blocking.
     *
     * @return number of available by read operation bytes.
     */
    @Override
    public final long available() throws DownloadException, EndOfDataException {

        if (currentChunk == null) {

            // if there aren't any requests try to ask buffer for data
            return super.available();
        }

        // left size is calculated by asking for the data left
        int left = (int) (currentChunk.length - chunkOffset);

        try {
            return left + super.available();
        } catch (EndOfDataException ex) {

            // the rest of the current chunk can still be read
            if (left > 0) {

            } else {

                // re-throw exception
                throw ex;
            }
        } catch (DownloadException ex) {

            // some error has occured but the current chunk still has data
            if (left > 0) {

            } else {

                // rethrow exception
                throw ex;
            }
        }

        return left;
    }

    /**
     * Seek to the specified position.
     */
    @Override
    public final void seek(long position) throws DownloadException, EndOfDataException {

        if (position == this.position) {

            return;
        }

        int chunkOffset = 0;

        // seek in the current chunk with this currentChunk is available and
        // used
        if (position >= this.position && currentChunk != null
                && currentChunk.start <= position
                && (currentChunk.start + currentChunk.length) >= position) {

            chunkOffset = (int) (position - currentChunk.start);
        } else {

            super.seek(position);

            currentChunk = null;
        }

        // reset offset to the current one
        this.chunkOffset = chunkOffset;

        this.position = position;
    }

}
