package com.dallania.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class BitmapHelper extends FileCache {

    public static String speakerKey = "spkr";
    public static String eventKey = "event";
    public static String groupKey = "grp";
    public static String slideKey = "slide";
    public static String thumbKey = "thumb";

    public BitmapHelper() {
    }

    /**
     * Returns 1 when the image already fits. Otherwise it divides along the image's shorter side
     * and rounds. For example, 4000x3000 against 1000x1000 compares heights, 3000/1000, and gives
     * 3. A ratio below 1.5 rounds to 1, so no downsampling happens.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int sampleSize = 1;

        int compareSize = reqWidth;
        int compareWith = options.outWidth;

        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                compareSize = reqHeight;
                compareWith =  options.outHeight;
            }
            sampleSize = Math.round((float)compareWith / (float)compareSize);
        }

        return sampleSize;
    }

    /**
     * Decodes in two passes. The first pass reads only the bounds. The file is then opened again,
     * because the first stream has already been read.
     */
    public static Bitmap decodeSampledBitmap(File src, int reqWidth, int reqHeight) {
        FileInputStream src1 = null;
        try {
            src1 = new FileInputStream(src);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeStream(src1, null, options);

        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        FileInputStream src2 = null;
        try {
            src2 = new FileInputStream(src);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return BitmapFactory.decodeStream(src2, null, options);
    }
}
