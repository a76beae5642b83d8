/*
 * Drives the poster activity end to end under Robolectric. The first test opens it from the
 * dashboard page's bridge against the local PortalServer and checks loading, the region drawer,
 * prev/next navigation and the region tokens the app logs. The other two build it straight from an
 * intent whose extras hold the saved group and an EventNode scope, after cachedGroupReport has
 * filled CacheManager from a bundled report. The tests share static state (PortalServer's hit
 * list, the CacheManager singleton, ChannelSelection.current), so each test resets the parts it
 * reads before acting.
 */
package com.dallania.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dallania.LoadEvents;
import com.dallania.account.ChannelSelection;
import com.dallania.cache.CacheManager;
import com.dallania.cache.PlistHandler;
import com.dallania.config.EventNode;
import com.dallania.config.GroupConfig;
import com.dallania.loader.BitmapHelper;
import com.dallania.loader.FileCache;
import com.dallania.media.MediaTestSupport;
import com.dallania.model.MediaRef;
import com.dallania.model.Profile;
import com.dallania.model.Scene;
import com.dallania.model.WindowLayout;
import com.norvivel.easacademy.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class EPosterCompositionActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the form field "i" of each portal hit whose query type is "log", in arrival order.
     * The hit list is copied before the loop, so hits that arrive from the app's requests while it
     * runs don't disturb the iteration.
     */
    private static List<String> loggedTokens() {
        List<String> tokens = new ArrayList<>();
        for (PortalServer.Hit hit : new ArrayList<>(PortalServer.hits()))
            if ("log".equals(hit.query.get("type"))) tokens.add(hit.form.get("i"));
        return tokens;
    }

    @Test
    public void modulePageOpensThePosterWhichZoomsToItsRegionsAndReturns() throws Exception {
        PortalServer.start();
        GroupConfig group = LoadEvents.group();
        LoadEvents.login(context, group);
        // Clears the hits left by login, so loggedTokens later sees only the log requests made by
        // this test.
        PortalServer.hits().clear();
        MultinavActivity page = PageCalls.dashboard(null);

        page.bridge.openModulePoster(null, 141L, 11L, 301L, 501L);
        ShadowActivity pageShadow = shadowOf(page);
        // The activity is started asynchronously, so the test waits until a started-for-result
        // intent is queued and only then checks its request code, 2.
        LoadEvents.await(() -> pageShadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = pageShadow.getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);

        // Builds the poster activity from the intent that was started, as the system would when
        // launching it.
        EPosterCompositionActivity poster = Robolectric.buildActivity(EPosterCompositionActivity.class,
                started.intent).setup().get();
        ProgressBar progress = poster.findViewById(R.id.progressBarPoster);
        // After the image has loaded, the progress bar must read 100 and be hidden, and the
        // poster's source width must be 800.
        LoadEvents.await(() -> poster.posterView.isImageLoaded());
        assertEquals(100, progress.getProgress());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(800, poster.posterView.getSWidth());

        Menu drawer = ((NavigationView) poster.findViewById(R.id.nav_section)).getMenu();
        assertEquals("Airway basics", drawer.getItem(0).getTitle());
        // This title is compared after trim(), so surrounding whitespace in the drawer's section
        // title does not matter.
        assertEquals("Section 2: Results", drawer.getItem(2).getTitle().toString().trim());

        // the drawer's second region, then "next" at the last region stays, "prev" goes back
        drawer.performIdentifierAction(2, 0);
        // Each selection animates on the main looper, so a second of idle time lets it finish
        // before the current region is read. Identifier 2 lands on regionSource index 1, and
        // "next" at that last region leaves it unchanged.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(poster.posterView.regionSource.get(1), poster.posterView.getCurrentRegion());
        shadowOf(poster).clickMenuItem(R.id.next_region);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(poster.posterView.regionSource.get(1), poster.posterView.getCurrentRegion());
        shadowOf(poster).clickMenuItem(R.id.prev_region);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(poster.posterView.regionSource.get(0), poster.posterView.getCurrentRegion());

        poster.onBackPressed();
        // The result is set synchronously by onBackPressed, so it can be read without waiting.
        assertEquals(0x10000, shadowOf(poster).getResultCode());
        // whole poster, region 2, region 1, then the stop on leaving
        LoadEvents.await(() -> loggedTokens().size() == 4);
        assertEquals(List.of("0", "2", "1", "1"), loggedTokens());
    }

    /**
     * Empties the CacheManager singleton and parses the bundled group report into it with
     * PlistHandler, so modules can be looked up by id without the network. The cache is returned
     * so a test can read it.
     */
    private CacheManager cachedGroupReport() throws Exception {
        CacheManager cache = CacheManager.getInstance();
        cache.clearAll();
        try (InputStream in = getClass().getResourceAsStream("/reports/group-report.xml")) {
            SAXParserFactory.newInstance().newSAXParser().parse(in, new PlistHandler(cache, 1));
        }
        return cache;
    }

    @Test
    public void videoRegionOpensItsPlayerOverTheRegion() throws Exception {
        CacheManager cache = cachedGroupReport();
        // module 503's poster is already cached; its video region 601 (10,20 100x50) plays the test clip
        WindowLayout regions = (WindowLayout) ((Profile) cache.moduleCache.findById(503)).findSetting(WindowLayout.class);
        try (FileOutputStream out = new FileOutputStream(
                FileCache.getCacheFile(context, regions.getUri(), BitmapHelper.eposterKey))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChannelSelection.current = null; // no stats here
        ((Scene) regions.get(0).children.get(0)).getSource(MediaRef.MediaType.VIDEO).uri = MediaTestSupport.CLIP.toURI();
        Bundle extras = new Bundle();
        LoadEvents.group().saveToBundle(extras);
        // The scope's last id picks module 503 within group 141.
        extras.putSerializable("scope", new EventNode(141, 11, 2, 301, 503));
        EPosterCompositionActivity poster = Robolectric.buildActivity(EPosterCompositionActivity.class,
                new Intent(context, EPosterCompositionActivity.class).putExtras(extras)).setup().get();
        // The poster file is already cached, so the image is loaded as soon as setup() returns,
        // with no waiting.
        assertTrue(poster.posterView.isImageLoaded());

        ((NavigationView) poster.findViewById(R.id.nav_section)).getMenu().performIdentifierAction(1, 0);
        MediaTestSupport.idleUntil(() -> poster.posterViewer != null);
        assertNotNull(poster.posterViewer);
        // The player's container must cover the region: its width and height equal the region's
        // 100x50, and its margins are the view position of the region's source corner (10,20),
        // truncated by the int cast.
        FrameLayout.LayoutParams over = (FrameLayout.LayoutParams) poster.viewerContainer.getLayoutParams();
        PointF topLeft = poster.posterView.sourceToView(10, 20);
        assertEquals(100, over.width);
        assertEquals(50, over.height);
        assertEquals((int) topLeft.x, over.leftMargin);
        assertEquals((int) topLeft.y, over.topMargin);
    }

    @Test
    public void aModuleWithoutAPosterShowsItsTitleAndAMissingOneCloses() throws Exception {
        cachedGroupReport();
        ChannelSelection.current = null;
        Bundle extras = new Bundle();
        LoadEvents.group().saveToBundle(extras);
        // module 502 has a video composition only
        extras.putSerializable("scope", new EventNode(141, 11, 2, 301, 502));
        Intent intent = new Intent(context, EPosterCompositionActivity.class).putExtras(extras);
        EPosterCompositionActivity poster = Robolectric.buildActivity(EPosterCompositionActivity.class, intent).setup().get();
        Menu drawer = ((NavigationView) poster.findViewById(R.id.nav_section)).getMenu();
        assertEquals(1, drawer.size());
        assertEquals("Heart imaging", drawer.getItem(0).getTitle());

        // The same intent is reused with a module id that the cached report lacks. Only create()
        // runs, and the activity must already be finishing. destroy() then tears the controller
        // down.
        intent.putExtra("scope", new EventNode(141, 11, 2, 301, 999));
        ActivityController<EPosterCompositionActivity> missing =
                Robolectric.buildActivity(EPosterCompositionActivity.class, intent).create();
        assertTrue(missing.get().isFinishing());
        missing.destroy();
    }
}
