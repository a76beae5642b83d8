/*
 * Turns a CompressedPayload into a short byte string. It inflates the payload, takes a row width
 * from a four-byte header, then reads 32-bit words from a grid at a position and size packed into
 * one header word. Each word maps to one character until a '.' ends the string. SecureTokenCipher
 * Base64-decodes the result into its key material.
 */
package com.dallania.config;

import java.util.Arrays;

public final class PayloadDecoder {
    /**
     * Byte offset is stride*row + column*4; with stride 72, column 2 and row 1 it is 80, and the
     * four bytes are read big-endian.
     */
    private static long readWord(byte[] data, int column, int row, int stride) {
        int offset = stride*row + column*4;
        
        return
            ((long)data[offset] & 0xFF) <<24 |
            ((long)data[offset+1] & 0xFF) <<16 |
            ((long)data[offset+2] & 0xFF) <<8 |
            ((long)data[offset+3] & 0xFF);
    }

    // Reads characters out of the inflated word grid until a '.' terminator is met.
    public static byte[] decodePayload(CompressedPayload payloadObject) {
        byte[] payload = payloadObject.inflate();
        // The low four bits of the first four bytes form the number of words per row; low bits 0,
        // 0, 1, 2 give 18 words, a stride of 72 bytes.
        int initialSize = (payload[0]&0xF)<<12 | (payload[1]&0xF)<<8 | (payload[2]&0xF)<<4 | (payload[3]&0xF);

        byte[] data = Arrays.copyOfRange(payload, 4, payload.length);
        
        int stride = 4 * initialSize;
        // Word at column 1, row 0 packs the x origin in bits 24–28, the y origin in bits 16–20 and
        // a 4-bit size in bits 8–11.
        long dims = readWord(data, 1, 0, stride);
        int data_x = (int) ((dims >> 24) & 0x1F); // 5 bits
        int data_y = (int) ((dims >> 16) & 0x1F); // 5 bit
        int document_size = (int) ((dims >> 8) & 0xF); // 4 bit
        // Bounds both loops; width 18 and size 3 give 12, so at most 12 by 12 words are read, and
        // a value of 0 or less gives an empty result.
        int null_char_index = initialSize - document_size*2;
        
        String filename = "";
        
        int isBreak = 0;
        // The outer loop steps rows and the inner loop columns, reading row by row from (data_x,
        // data_y).
        for(int c = 0; c < null_char_index; c++) {
            for(int r = 0; r < null_char_index; r++) {
                long pixval = readWord(data, data_x+r, data_y+c, stride);
                // Character code is 43 plus the XOR of the top two bytes masked to 7 bits, so 43
                // to 170; bytes 0x10 and 0x13 give 43 + 3 = 46, the '.' that stops reading.
                String character = Character.toString(
                    (char)(43+
                        (((((pixval>>24)&0xFF)
                            ^
                        ((pixval>>16)&0xFF))&0x7F)
                    ))
                );
                
                if(character.equals(".")) {
                    isBreak = 1;
                    break;
                } else {
                    filename += character;
                }
            }
            
            if(isBreak != 0) {
                break;
            }
        }
        
        // Encodes with the platform default charset, so characters above 127 may become more than
        // one byte.
        return filename.getBytes();
    }
}
