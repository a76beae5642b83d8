/*
 * Subclasses put a Base64 string of zlib-deflated data in payload, and inflate decodes and
 * decompresses it into raw bytes for PayloadDecoder.
 */
package com.dallania.config;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public abstract class CompressedPayload {
    protected String payload;

    /**
     * Decompresses 100 bytes at a time into a growing stream until Inflater.inflate returns 0,
     * then ends the Inflater; malformed compressed data yields an empty array.
     */
    public final byte[] inflate() {
        Inflater decompresser = new Inflater();
        byte[] payloadBuffer = Base64.decode(this.payload, 0);
        decompresser.setInput(payloadBuffer, 0, payloadBuffer.length);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[100];

        while (true) {
            try {
                int count = decompresser.inflate(buf);
                bos.write(buf, 0, count);
                // Writing before this check is harmless because a count of 0 writes nothing; a
                // zero count also comes from truncated input, which then returns the bytes
                // produced so far.
                if (count <= 0) {
                    decompresser.end();

                    byte[] data = bos.toByteArray();

                    try {
                        bos.close();
                    } catch (IOException e) { e.printStackTrace(); }

                    return data;
                }
            } catch (DataFormatException e) {
                return new byte[0];
            }
        }
    }
}
