/*
 * Stand-in for ExoPlayer 1.x's SampleHolder (the library is not served): a sample's data, size,
 * flags and time, with room made on demand.
 */
package com.google.android.exoplayer;

import java.nio.ByteBuffer;

public final class SampleHolder {

    public ByteBuffer data;
    public int size;
    public int flags;
    public long timeUs;

    /** Makes room for length more bytes after the data's position, keeping what is there. */
    public void ensureSpaceForWrite(int length) {
        int position = data == null ? 0 : data.position();
        if (data != null && data.capacity() >= position + length) {
            return;
        }
        ByteBuffer newData = ByteBuffer.allocate(position + length);
        if (position > 0) {
            data.flip();
            newData.put(data);
        }
        data = newData;
    }
}
