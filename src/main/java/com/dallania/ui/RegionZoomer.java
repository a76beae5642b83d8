package com.dallania.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows a large image file in tiles cut by a BitmapRegionDecoder, each decoded at the power-of-two
 * sample size that the current scale needs. It pans and pinch-zooms, and animates zooms to a
 * point. A view point is source * scale + vTranslate.
 */
public class RegionZoomer extends View {
    /** Side of a decoded tile in pixels; a tile covers TILE * sample source pixels. */
    private static final int TILE = 512;

    private BitmapRegionDecoder decoder;
    private int sWidth;
    private int sHeight;
    private float scale = 1f;
    private float maxScale = 2f;
    private int panLimit;
    private final PointF vTranslate = new PointF();
    private boolean ready;
    private boolean imageLoaded;
    private int baseSample;
    private int detailSample;
    private final List<Tile> baseTiles = new ArrayList<>();
    private final List<Tile> detailTiles = new ArrayList<>();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private Handler userHandler;
    private Zoom running;

    private static final class Tile {
        Rect sRect;
        Bitmap bitmap;
    }

    /** The byte is the form ImageRegionView calls; it carries nothing. */
    public RegionZoomer(Context context, byte unused) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                vTranslate.offset(-dx, -dy);
                fitBounds();
                invalidate();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float oldScale = scale;
                scale = limitScale(scale * detector.getScaleFactor());
                // keeps the source point under the fingers' focus in place
                float fx = detector.getFocusX(), fy = detector.getFocusY();
                vTranslate.set(fx - (fx - vTranslate.x) * scale / oldScale, fy - (fy - vTranslate.y) * scale / oldScale);
                fitBounds();
                invalidate();
                return true;
            }
        });
    }

    /** 0 lets the image be dragged anywhere; any other value keeps it inside the view. */
    public final void setPanLimit(int panLimit) {
        this.panLimit = panLimit;
    }

    public final void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public final void setUserHandler(Handler handler) {
        userHandler = handler;
    }

    /**
     * Opens the file for tiling; the first tiles are decoded once the view has a size.
     */
    public final void setImageFile(String path) {
        recycle(baseTiles);
        recycle(detailTiles);
        ready = false;
        imageLoaded = false;
        try {
            decoder = BitmapRegionDecoder.newInstance(path, false);
        } catch (IOException e) {
            e.printStackTrace();
            decoder = null;
            return;
        }
        sWidth = decoder.getWidth();
        sHeight = decoder.getHeight();
        init();
    }

    public final boolean isReady() {
        return ready;
    }

    public final boolean isImageLoaded() {
        return imageLoaded;
    }

    public final int getSWidth() {
        return sWidth;
    }

    public final int getSHeight() {
        return sHeight;
    }

    public final PointF sourceToViewCoord(PointF s) {
        return new PointF(s.x * scale + vTranslate.x, s.y * scale + vTranslate.y);
    }

    public final PointF sourceToView(int x, int y) {
        return sourceToViewCoord(new PointF(x, y));
    }

    public final PointF viewToSourceCoord(PointF v) {
        return new PointF((v.x - vTranslate.x) / scale, (v.y - vTranslate.y) / scale);
    }

    public final PointF viewToSourcePoint(float x, float y) {
        return viewToSourceCoord(new PointF(x, y));
    }

    /**
     * Fits the whole image and decodes its base tiles, once both the file and the view size are
     * known.
     */
    private void init() {
        if (decoder == null || ready || getWidth() == 0 || getHeight() == 0)
            return;
        scale = minScale();
        fitBounds();
        ready = true;
        decodeRegion(decoder, sWidth, sHeight, sampleFor(scale));
        invalidate();
    }

    /**
     * Decodes the whole sw x sh image at the given sample size into the base tiles, drawn at every
     * scale under any finer tiles.
     */
    protected void decodeRegion(BitmapRegionDecoder decoder, int sw, int sh, int sample) {
        baseSample = sample;
        detailSample = sample;
        decodeTiles(baseTiles, sample, new Rect(0, 0, sw, sh));
        imageLoaded = true;
    }

    private void decodeTiles(List<Tile> tiles, int sample, Rect area) {
        int size = TILE * sample;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        for (int y = area.top / size * size; y < area.bottom; y += size) {
            for (int x = area.left / size * size; x < area.right; x += size) {
                boolean decoded = false;
                for (Tile t : tiles)
                    decoded |= t.sRect.left == x && t.sRect.top == y;
                if (decoded)
                    continue;
                Tile tile = new Tile();
                tile.sRect = new Rect(x, y, Math.min(x + size, sWidth), Math.min(y + size, sHeight));
                tile.bitmap = decoder.decodeRegion(tile.sRect, options);
                if (tile.bitmap != null)
                    tiles.add(tile);
            }
        }
    }

    private static void recycle(List<Tile> tiles) {
        for (Tile t : tiles)
            t.bitmap.recycle();
        tiles.clear();
    }

    /** The largest power of two not above 1 / scale, e.g. 4 at scale 0.3. */
    private static int sampleFor(float scale) {
        int sample = 1;
        while (sample * 2 <= 1 / scale)
            sample *= 2;
        return sample;
    }

    private float minScale() {
        return Math.min(maxScale, Math.min((float) getWidth() / sWidth, (float) getHeight() / sHeight));
    }

    private float limitScale(float s) {
        return Math.max(minScale(), Math.min(maxScale, s));
    }

    /** With a pan limit, an image smaller than the view is centred and a larger one fills it. */
    private void fitBounds() {
        if (panLimit == 0)
            return;
        float w = sWidth * scale, h = sHeight * scale;
        vTranslate.x = w <= getWidth() ? (getWidth() - w) / 2 : Math.max(getWidth() - w, Math.min(0, vTranslate.x));
        vTranslate.y = h <= getHeight() ? (getHeight() - h) / 2 : Math.max(getHeight() - h, Math.min(0, vTranslate.y));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (ready)
            fitBounds();
        else
            init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!imageLoaded)
            return;
        // Finer tiles than the base ones are kept only for the visible part at the current sample,
        // and are decoded once an animated zoom has arrived.
        int sample = sampleFor(scale);
        if (sample != detailSample) {
            recycle(detailTiles);
            detailSample = sample;
        }
        if (sample < baseSample && running == null) {
            PointF tl = viewToSourcePoint(0, 0), br = viewToSourcePoint(getWidth(), getHeight());
            Rect visible = new Rect((int) tl.x, (int) tl.y, (int) Math.ceil(br.x), (int) Math.ceil(br.y));
            if (visible.intersect(0, 0, sWidth, sHeight)) {
                for (Iterator<Tile> it = detailTiles.iterator(); it.hasNext(); ) {
                    Tile t = it.next();
                    if (!Rect.intersects(t.sRect, visible)) {
                        t.bitmap.recycle();
                        it.remove();
                    }
                }
                decodeTiles(detailTiles, sample, visible);
            }
        }
        drawTiles(canvas, baseTiles);
        drawTiles(canvas, detailTiles);
    }

    private void drawTiles(Canvas canvas, List<Tile> tiles) {
        for (Tile t : tiles) {
            PointF tl = sourceToView(t.sRect.left, t.sRect.top), br = sourceToView(t.sRect.right, t.sRect.bottom);
            canvas.drawBitmap(t.bitmap, null, new RectF(tl.x, tl.y, br.x, br.y), bitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!imageLoaded)
            return false;
        if (running != null) {
            if (!running.interruptible)
                return true;
            running.animator.cancel();
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * An animated zoom to a scale, centred on a source point. With a handler, it sends what=3 with
     * the region index as it sets off and what=2 with it when it arrives.
     */
    public class Zoom {
        public long duration = 500L;
        public boolean interruptible = true;
        private final float targetScale;
        private final PointF targetCenter;
        private Handler handler;
        private int index = -1;
        private int easing;
        private ValueAnimator animator;

        public Zoom(float scale, PointF center) {
            targetScale = scale;
            targetCenter = center;
        }

        public Zoom withHandler(Handler handler, int index) {
            this.handler = handler;
            this.index = index;
            return this;
        }

        /** 2 eases in and out; any other value only eases out. */
        public Zoom withEasing(int easing) {
            this.easing = easing;
            return this;
        }

        public void start() {
            if (running != null)
                running.animator.cancel();
            running = this;
            final float fromScale = scale;
            final float toScale = limitScale(targetScale);
            final PointF from = viewToSourcePoint(getWidth() / 2f, getHeight() / 2f);
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(duration);
            animator.setInterpolator(easing == 2 ? new AccelerateDecelerateInterpolator() : new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    float f = (Float) a.getAnimatedValue();
                    scale = fromScale + (toScale - fromScale) * f;
                    float cx = from.x + (targetCenter.x - from.x) * f;
                    float cy = from.y + (targetCenter.y - from.y) * f;
                    vTranslate.set(getWidth() / 2f - cx * scale, getHeight() / 2f - cy * scale);
                    fitBounds();
                    invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator a) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator a) {
                    if (running == Zoom.this)
                        running = null;
                    if (!cancelled && handler != null)
                        Message.obtain(handler, 2, index, 0).sendToTarget();
                }
            });
            if (userHandler != null)
                Message.obtain(userHandler, 3, index, 0).sendToTarget();
            animator.start();
        }
    }
}
