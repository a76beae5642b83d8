/*
 * Unit tests for ImageRegionView. The @Before builds a real activity and writes a 400x300 PNG into
 * the file cache under the poster key. It then runs the view's loader on that file with two
 * regions, so each test starts from a loaded poster shown whole at scale 0.5 in a 200x150 view.
 * The fields tiles and selects count calls to the view's two callbacks and are read by the
 * assertions. The tests cover mask drawing, tap selection, and an animated zoom that reports
 * through a Handler.
 */
package com.dallania.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dallania.config.GroupConfig;
import com.dallania.loader.BitmapHelper;
import com.dallania.loader.FileCache;
import com.dallania.model.Window;
import com.dallania.model.WindowLayout;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class ImageRegionViewTest {
    private ImageRegionView view;
    private WindowLayout regions;
    /**
     * Number of tileCallback calls made since setup.
     */
    private int tiles;
    /**
     * Number of selectCallback calls, one per tap that changes the selection.
     */
    private int selects;

    /** A 400x300 poster, shown whole at scale 0.5 in a 200x150 view, with two regions. */
    @Before
    public void loadPoster() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        regions = new WindowLayout();
        regions.url = "https://portal.client.example/media/poster.png";
        // Arguments read as id, x, y, width, height in source pixels. Region 601 spans x 0–100 and
        // y 0–50. Region 602 spans x 100–300 and y 100–200, so its centre is (200,150).
        regions.add(new Window(601, 0, 0, 100, 50, 0));
        regions.add(new Window(602, 100, 100, 200, 100, 0));
        try (FileOutputStream out = new FileOutputStream(
                FileCache.getCacheFile(activity, regions.getUri(), BitmapHelper.eposterKey))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view = new ImageRegionView(activity, new GroupConfig());
        activity.setContentView(view, new ViewGroup.LayoutParams(200, 150));
        // Idling lets layout run, so the view has its 200x150 size before the poster is loaded
        // into it.
        shadowOf(getMainLooper()).idle();
        // The regions and callbacks are set before download, so the load listener finds them when
        // the tiles are ready.
        view.regionSource = regions;
        view.tileCallback = new Callable<Void>() {
            public Void call() { tiles++; return null; }
        };
        view.selectCallback = new Callable<Void>() {
            public Void call() { selects++; return null; }
        };
        view.loader.download(activity, view.model, BitmapHelper.eposterKey, regions.getStreamSource(),
                view.loadListener, regions);
    }

    @Test
    public void posterFileIsTiledAndTheMaskBandsLeaveTheRegionClear() {
        assertTrue(view.isImageLoaded());
        assertEquals(1, tiles);
        assertEquals(400, view.getSWidth());
        // The poster's far corner (400,300) maps to (200,150), which confirms the scale of 0.5.
        assertEquals(new PointF(200, 150), view.sourceToView(400, 300));

        view.setCurrentRegion(regions.get(1));
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // With region 602 selected, exactly four mask rectangles are drawn around it. Point
        // (100,75) is the region's centre (200,150) in view coordinates, and no band may cover it.
        assertEquals(4, shadow.getRectPaintHistoryCount());
        // top band across the poster, down to the region's top at y=100 (view 50)
        assertEquals(50f, shadow.getDrawnRect(0).bottom, 0f);
        assertEquals(200f, shadow.getDrawnRect(0).right, 0f);
        for (int i = 0; i < 4; i++)
            assertFalse(shadow.getDrawnRect(i).rect.contains(100, 75));
    }

    @Test
    public void tapSelectsARegionAndASecondTapClearsIt() {
        // View point (20,10) is source point (40,20) at scale 0.5, inside region 601. A second tap
        // on the same region clears the selection, and both taps count as selections.
        tap(20, 10);
        assertSame(regions.get(0), view.getCurrentRegion());
        tap(20, 10);
        assertNull(view.getCurrentRegion());
        assertEquals(2, selects);
    }

    @Test
    public void zoomToARegionSendsItsIndexWhenItEnds() {
        final List<String> messages = new ArrayList<>();
        Handler handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what + ":" + msg.arg1);
            }
        };
        view.setUserHandler(handler);
        // Zooms to scale 1 centred on source (200,150), with message what 1 and easing 2. One
        // second of looper time lets the animation end. The handler then records what 3 and what
        // 2, each with arg1 1, in that order.
        view.new Zoom(1f, new PointF(200, 150)).withHandler(handler, 1).withEasing(2).start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("3:1", "2:1"), messages);
        // region 602's centre (200,150) now sits in the view's centre at scale 1
        assertEquals(new PointF(100, 75), view.sourceToView(200, 150));
    }

    /**
     * Sends DOWN and UP at the same point 50 ms apart, short enough for the view to treat it as a
     * tap rather than a drag.
     */
    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
