/*
 * Turns a finished image download into a Bitmap and hands it to the request through deliverBitmap.
 * Without a target file the stream is decoded at full size. With one, the stream only supplies the
 * bounds, the sample size comes from the request's maxWidth and maxHeight, and the pixels are
 * decoded from the file.
 */
package com.dallania.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class BitmapStreamHandler extends ByteLoader {

    public BitmapStreamHandler(final LoadRequest request) {
        super(request);
    }

    @Override
    protected final void onStreamReady(InputStream streamReader) {

        // A failed load deletes any partial target file and still delivers null; every path here
        // ends in deliverBitmap.
        if (failed) {
            if (request.targetFile != null)
                request.targetFile.delete();
            request.deliverBitmap(null);
            return;
        }

        Bitmap image = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (request.targetFile == null) {
            image = BitmapFactory.decodeStream(streamReader, null, options);
            request.deliverBitmap(image);
            return;
        }

        options.inJustDecodeBounds = true;
        // This bounds pass reads through the stream, which is why the pixels below come from
        // targetFile instead.
        BitmapFactory.decodeStream(streamReader, null, options);

        options.inSampleSize = BitmapHelper.calculateSampleSize(
                options, request.maxWidth, request.maxHeight);
        options.inJustDecodeBounds = false;

        FileInputStream src2 = null;
        try {
            src2 = new FileInputStream(request.targetFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        image =
                BitmapFactory.decodeStream(src2, null, options);
        BitmapHelper.close(src2);

        request.deliverBitmap(image);
    }
}
