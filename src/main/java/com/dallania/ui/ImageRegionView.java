/*
 * Shows a large image through RegionZoomer and dims everything outside one selected region.
 * loadListener receives the download and reports progress. Once a stream arrives, it opens the
 * cached file and starts a BitmapSampler, whose width and height size the mask. Taps map to image
 * coordinates and select or clear the region found in regionSource, while drags past a
 * density-based threshold count as panning and record a path. readyCallback, tileCallback and
 * selectCallback let the owner react to loading, tile decoding and selection. regionSource must be
 * set before the stream arrives or the view is touched.
 */
package com.dallania.ui;

import android.content.Context;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallania.config.GroupConfig;
import com.dallania.loader.FileCache;
import com.dallania.loader.StreamCallback;
import com.dallania.media.BitmapSampler;
import com.dallania.model.Window;
import com.dallania.model.WindowLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class ImageRegionView extends RegionZoomer implements View.OnTouchListener {
  boolean imageReady = false;
  WindowLayout regionSource = null;
  FileCache loader = null;
  private boolean ready = false;
  private BitmapSampler player = null;
  ProgressBar progressBar = null;
  TextView progressText = null;
  private Window currentRegion = null;
  private PointF center = null;
  private Paint paint = null;
  private int maskColor = Color.argb(180, 0, 0, 0);
  private boolean stopDrawing = false;
  private PointF downPoint = null;
  private PointF lastPoint = null;
  private boolean panning = false;
  private boolean pointerDown = false;
  private int density = 0;
  private String imagePath = null;
  private Context context;
  GroupConfig model;
  Callable<Void> readyCallback = null;
  Callable<Void> tileCallback = null;
  Callable<Void> selectCallback = null;
  private List<PointF> pathPoints;

  public ImageRegionView(Context c, GroupConfig model) {
    super(c, (byte) 0);
    context = c;
    center = new PointF();
    this.model = model;
    paint = new Paint();
    loader = new FileCache();
    setPanLimit(1);
    // Counts whole steps of 60 dpi, e.g. 480 dpi gives 8 and 160 dpi gives 2. A drag must move 5
    // times this many pixels to count as panning.
    density = (int) (getResources().getDisplayMetrics().densityDpi / 60.0f);
  }

  /**
   * The first ready call creates the sampler, and later ones reload the same path into it. Passing
   * false only clears the flag.
   */
  private void setAsReady(boolean ready) {
    this.ready = ready;
    if (this.ready && player == null)
      player = new BitmapSampler(imagePath, this);
    else if (this.ready && player != null)
      player.loadImage(imagePath);
  }

  final void updateProgress(int loaded, int total) {
    if (progressBar == null)
      return;
    if (progressText == null)
      return;
    // The integer division happens before floor, so total must be non-zero; e.g. 512 of 2048 gives
    // 25.
    int percent = (int) Math.floor(100 * loaded / total);
    progressBar.setProgress(percent);
    progressText.setText(String.format(Locale.ENGLISH, "%d%%", percent));
  }

  @Override
  protected final void decodeRegion(BitmapRegionDecoder decoder, int sw, int sh, int density) {
    // No tiles are decoded until a stream has arrived.
    if (!imageReady)
      return;
    super.decodeRegion(decoder, sw, sh, density);
    if (tileCallback != null)
      try {
        tileCallback.call();
      } catch (Exception e) {
        // A callback that throws is dropped so it is not called again.
        tileCallback = null;
      }
  }

  public Window getCurrentRegion() {
    return currentRegion;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!isImageLoaded())
      return;
    if (regionSource == null)
      return;
    center.set(getSWidth() / 2, getSHeight() / 2);
    paint.reset();
    paint.setAntiAlias(false);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(maskColor);
    // Set while panning, when a second finger goes down, and by setStopDrawingMask. The mask stays
    // off until setStopDrawingMask(false) is called.
    if (stopDrawing)
      return;
    if (canvas == null || currentRegion == null)
      return;
    if (player == null)
      return;
    // The mask is four rectangles in image coordinates, mapped to the view. For a region with x
    // 100, y 50, right 300 and bottom 200 on a 1000 by 800 image: top runs from (-4,-4) to
    // (1000,50), left from (-1,50) to (99,200), right from (301,50) to (1004,200), and bottom from
    // (-4,200) to (1004,804).
    PointF ul;
    PointF br;
    int w = player.width;
    int ux = currentRegion.x;
    int uy = currentRegion.y;
    int bx = currentRegion.right;
    int by = currentRegion.bottom;
    // top
    if (w > -4 && uy > -4) {
      ul = sourceToViewCoord(new PointF(-4, -4));
      br = sourceToViewCoord(new PointF(w, uy));
      canvas.drawRect(ul.x, ul.y, br.x, br.y, paint);
    }
    // left
    if (ux - 1 >= 0 && by > uy) {
      ul = sourceToViewCoord(new PointF(-1, uy));
      ux = ux - 1;
      br = sourceToViewCoord(new PointF(ux, by));
      canvas.drawRect(ul.x, ul.y, br.x, br.y, paint);
    }
    // right
    if (player.width + 4 > bx + 1 && by > uy) {
      ul = sourceToViewCoord(new PointF(bx + 1, uy));
      br = sourceToViewCoord(new PointF(player.width + 4, by));
      canvas.drawRect(ul.x, ul.y, br.x, br.y, paint);
    }
    // bottom
    if (player.width + 4 > -4 && player.height + 4 > by) {
      ul = sourceToViewCoord(new PointF(-4, by));
      br = sourceToViewCoord(new PointF(player.width + 4, player.height + 4));
      canvas.drawRect(ul.x, ul.y, br.x, br.y, paint);
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches are ignored, and not passed to the zoomer, until the image has loaded and the
    // sampler is ready.
    if (!ready || !imageReady)
      return false;
    if (!isImageLoaded())
      return false;
    PointF downPointMapped;
    PointF lp;
    PointF p;
    Window area;
    int eventAction = event.getAction();
    int pointerCount = event.getPointerCount();
    switch (eventAction) {
      // a second pointer went down
      case MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
        // Dropping the points and setting pointerDown keeps the later lift from counting as a tap.
        downPoint = null;
        lastPoint = null;
        pointerDown = true;
        stopDrawing = true;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        pointerDown = false;
        downPoint = null;
        lastPoint = null;
        break;
      case MotionEvent.ACTION_DOWN:
        pointerDown = false;
        downPoint = new PointF(event.getX(), event.getY());
        lastPoint = new PointF(event.getX(), event.getY());
        // each gesture starts its own path
        pathPoints = null;
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        // Only a single-pointer lift can select. A gesture that panned or used a second finger
        // just resets its flags.
        if (pointerCount == 1) {
          if (!pointerDown && !panning) {
            downPoint = new PointF(event.getX(), event.getY());
            lastPoint = new PointF(event.getX(), event.getY());
            // The tap point is converted from view to image coordinates before the region lookup.
            downPointMapped = new PointF(viewToSourceCoord(downPoint).x, viewToSourceCoord(downPoint).y);
            area = regionSource.findAt(downPointMapped.x, downPointMapped.y);
            if (area != null) {
              // tapping the selected region again clears the selection
              if (currentRegion != null && currentRegion.index == area.index) {
                currentRegion = null;
                try {
                  // selectCallback runs on both select and clear. Any exception from it, including
                  // a missing callback, is printed and the new selection is kept.
                  selectCallback.call();
                } catch (Exception e) {
                  e.printStackTrace();
                }
              } else {
                currentRegion = area;
                try {
                  selectCallback.call();
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }
          } else {
            pointerDown = false;
            panning = false;
          }
        }
        invalidate();
        lastPoint = null;
        downPoint = null;
        break;
      case MotionEvent.ACTION_MOVE:
        p = viewToSourcePoint(event.getX(), event.getY());
        lp = new PointF(p.x, p.y);
        downPointMapped = null;
        if (downPoint != null) {
          downPointMapped = new PointF(viewToSourceCoord(downPoint).x, viewToSourceCoord(downPoint).y);
        }
        if (pointerCount == 1 && downPoint != null) {
          float dX = Math.abs(event.getX() - lastPoint.x);
          float dY = Math.abs(event.getY() - lastPoint.y);
          // Movement is measured from lastPoint, which only advances when the threshold is
          // crossed, so slow drags add up until they pass it.
          if (dX >= 5 * density || dY >= 5 * density) {
            panning = true;
            stopDrawing = true;
            // The path starts with the down point in image coordinates, then adds one image point
            // for each step past the threshold.
            if (pathPoints == null) {
              pathPoints = new ArrayList<>();
              pathPoints.add(downPointMapped);
            }
            pathPoints.add(lp);
            lastPoint.x = event.getX();
            lastPoint.y = event.getY();
          }
        }
        break;
    }
    // Every event that reaches here also goes to RegionZoomer, and its result is returned.
    if (super.onTouchEvent(event))
      return true;
    return false;
  }

  public void setCurrentRegion(Window value) {
    currentRegion = value;
  }

  void setProgressVisible(boolean visible) {
    if (progressBar != null)
      progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    if (progressText != null)
      progressText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  public void setStopDrawingMask(boolean stopDrawing) {
    this.stopDrawing = stopDrawing;
  }

  StreamCallback loadListener = new StreamCallback() {
    @Override
    public void onProgress(int loaded, int total) {
      updateProgress(loaded, total);
    }

    @Override
    public void onStream(InputStream stream) {
      // A null stream leaves imageReady false and changes nothing else.
      imageReady = stream != null;
      if (imageReady) {
        // The stream itself is not read here; the image is opened from the cache file for
        // regionSource's URI.
        imagePath = FileCache.getCacheFile(context, regionSource.getUri(), FileCache.eposterPrefix).getAbsolutePath();
        setImageFile(imagePath);
        setAsReady(true);
        if (readyCallback != null)
          try {
            readyCallback.call();
          } catch (Exception e) {
            readyCallback = null;
          }
      }
    }
  };
}
