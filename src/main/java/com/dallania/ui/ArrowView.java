/*
 * Draws an arrow bitmap over a slide, placed and faded by key frames chosen from playback time.
 * setTime folds every key frame reached by that time into a fresh AffineMatrix and stores it in
 * frame. onDraw loads that matrix into the reused Matrix, shifts the bitmap and draws it with an
 * alpha taken from the frame. Nothing is drawn until setTime has produced a frame, and setTime
 * does nothing for a slide without a pointer.
 */
package com.dallania.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.FrameLayout;

import com.norvivel.easacademy.R;
import com.dallania.loader.BitmapHelper;
import com.dallania.model.AffineMatrix;
import com.dallania.model.Screen;

public final class ArrowView extends FrameLayout {
  Bitmap arrowBitmap;
  Screen slide;
  Matrix matrix = new Matrix();
  AffineMatrix frame;

  public ArrowView(Context context, Screen slide) {
    super(context);
    setSlide(slide);

    // Decodes twice. The first pass, with inJustDecodeBounds, reads only the image size so
    // BitmapHelper can pick a sample size for a 24 by 36 target. The second pass decodes the
    // pixels at that size. inScaled false keeps the resource from being scaled for screen density.
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inScaled = false;
    opts.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getResources(), R.drawable.arrow, opts);
    opts.inSampleSize = BitmapHelper.calculateSampleSize(opts, 24, 36);
    opts.inJustDecodeBounds = false;
    arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow, opts);
    // FrameLayout skips onDraw by default; this turns it on.
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (frame != null) {
      Matrix mat = matrix;
      mat.setValues(frame.getMatrix());
      // Applied before the frame transform, so bitmap pixel (9, 5) lands on the frame's origin.
      mat.preTranslate(-9, -5);
      Paint paint = new Paint();
      // An enabled frame gives alpha 0. Otherwise opacity from 0 to 1 maps to 0 to 255, e.g. 0.5
      // gives 127.
      paint.setAlpha(frame.enabled ? 0 : (int)(frame.opacity * 255));
      paint.setAntiAlias(true);
      canvas.drawBitmap(arrowBitmap, mat, paint);
    }
    // Asks for another draw after every draw, so the view keeps redrawing.
    this.postInvalidate();
  }

  public void setSlide(Screen screen) {
    slide = screen;
  }

  public void setTime(int millis) {
    if (slide.hasPointer) {
      // Key frame index from playback time, e.g. 2500 ms at 4 frames per second gives index 10.
      int index = (int) Math.round(millis / 1000. * slide.frameRate);
      Screen screen = slide;
      int count = screen.transformIds.size();
      AffineMatrix frame = new AffineMatrix();
      // Past count or with no key frames, the default AffineMatrix is used. The loop stops at
      // the first key frame after index, so transformIds must be in ascending order. Later frames
      // override earlier ones.
      if (screen.hasPointer && index <= screen.frameCount && count != 0) {
        // apply every key frame reached so far
        for (int k = 0; k < count && screen.transformIds.get(k).intValue() <= index; k++) {
          AffineMatrix keyFrame = screen.transforms.get(k);
          if (keyFrame.hasMatrix) {
            frame.values = keyFrame.getMatrix().clone();
            frame.hasMatrix = true;
            frame.enabled = false;
          }
          if (keyFrame.hasOpacity) {
            frame.opacity = keyFrame.opacity;
            frame.enabled = false;
            frame.hasOpacity = true;
          }
          if (keyFrame.enabled) {
            // reset to the identity transform at full opacity
            frame.enabled = true;
            frame.hasMatrix = false;
            frame.hasOpacity = false;
            if (frame.values == null) {
              frame.values = new float[9];
            }
            frame.values[0] = 1.0F;
            frame.values[1] = 0.0F;
            frame.values[2] = 0.0F;
            frame.values[3] = 0.0F;
            frame.values[4] = 1.0F;
            frame.values[5] = 0.0F;
            frame.values[6] = 0.0F;
            frame.values[7] = 0.0F;
            frame.values[8] = 1.0F;
            frame.opacity = 1.0;
          }
        }
      }
      frame.index = index;
      this.frame = frame;
      invalidate();
    }
  }
}
