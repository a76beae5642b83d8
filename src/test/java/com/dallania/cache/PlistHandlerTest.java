/*
 * Parses XML report resources with PlistHandler into the CacheManager singleton and checks where
 * each part lands: the group link and its attributes, recordings, favorites with the channel
 * selection, module profiles with their settings and screens, and the indexed slides. A second
 * test checks that IdentifiedList still finds entries by id after retainAll and after removal
 * through its iterator. parse clears the shared state before each run, so one parse cannot leak
 * into the next.
 */
package com.dallania.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallania.account.ChannelSelection;
import com.dallania.model.AffineMatrix;
import com.dallania.model.Favorite;
import com.dallania.model.IdentifiedList;
import com.dallania.model.Link;
import com.dallania.model.MediaRef;
import com.dallania.model.Profile;
import com.dallania.model.RangeList;
import com.dallania.model.Recording;
import com.dallania.model.RowIndex;
import com.dallania.model.Screen;
import com.dallania.model.Stage;
import com.dallania.model.Window;
import com.dallania.model.WindowLayout;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class PlistHandlerTest {

    private static CacheManager parse(String resource) throws Exception {
        CacheManager cache = CacheManager.getInstance();
        // The handler adds to whatever the singleton already holds, so the caches are emptied
        // first.
        cache.clearAll();
        // The handler sets the current channel selection while parsing, so it is reset here to
        // show that this report set it.
        ChannelSelection.current = null;
        // try-with-resources closes the resource stream even when the parse throws.
        try (InputStream in = PlistHandlerTest.class.getResourceAsStream(resource)) {
            SAXParserFactory.newInstance().newSAXParser().parse(in, new PlistHandler(cache, 1));
        }
        return cache;
    }

    @Test
    public void groupReportFillsTheCaches() throws Exception {
        CacheManager cache = parse("/reports/group-report.xml");

        Link link = (Link) cache.groupCache.findById(141);
        assertEquals("EAS", link.title);
        assertEquals(2, link.eventCount);
        assertTrue(link.isPublic);
        // Numeric attributes arrive as Double and list attributes as lists of Long.
        assertEquals(50.0, cache.attributes.values.get("minviewpercent"));
        assertEquals(Arrays.asList(1L, 2L), cache.attributes.values.get("slidenumberview"));

        // Recordings are kept newest first.
        assertEquals(12, cache.eventCache.getAt(0).getKey());
        assertEquals("Vienna", ((Recording) cache.eventCache.findById(11)).location);

        Favorite favorite = (Favorite) cache.getPresentationCache().findById(301);
        assertEquals(11, favorite.eventId);
        assertEquals("Ada", favorite.getChannel().firstName);
        assertTrue(favorite.selected);
        // Marking favorite 301 as selected also makes it the only entry in the current selection,
        // which is flagged as changed.
        assertEquals(Collections.singleton(301), ChannelSelection.current.selectedIndices);
        assertTrue(ChannelSelection.current.changed);
        assertEquals(2, ChannelSelection.current.level);

        Profile still = (Profile) cache.moduleCache.findById(501);
        assertEquals(301, still.presentationId);
        assertEquals(1, still.getSettingCount());
        RowIndex rows = (RowIndex) still.findSetting(RowIndex.class);
        assertEquals(501, rows.order);
        assertEquals(Boolean.TRUE, rows.getAttribute("autoplaynext"));
        Screen screen = rows.get(0);
        assertEquals(1024, screen.width);
        assertEquals(768, screen.height);
        // Media paths are resolved against the portal host into absolute URIs.
        assertEquals("https://portal.client.example/media/s1.png", screen.getSource(MediaRef.MediaType.IMAGE).uri.toString());
        MediaRef sound = screen.getSource(MediaRef.MediaType.SOUND);
        // Range ends are kept as numerator and denominator pairs; here the end is 1800 over 600.
        assertEquals(1200, sound.range.first.numerator);
        assertEquals(1800, sound.range.second.numerator);
        assertEquals(600, sound.range.second.denominator);
        assertEquals("first", screen.playlist.items.get(0).label);
        assertEquals(1250, screen.playlist.items.get(0).position);
        assertTrue(screen.hasPointer);
        assertEquals(20, screen.frameCount);
        assertEquals(4f, screen.frameRate, 0f);
        assertEquals(Arrays.asList(0, 8), screen.transformIds);
        AffineMatrix trans = screen.transforms.get(0);
        assertTrue(trans.hasMatrix);
        assertTrue(trans.hasOpacity);
        assertFalse(trans.enabled);
        assertEquals(0.5, trans.opacity, 0);
        // a, c, tx / b, d, ty
        assertTrue(Arrays.equals(new float[] {1f, 0.25f, 10f, 0.5f, 2f, 20f, 0f, 0f, 1f}, trans.getMatrix()));
        assertTrue(screen.transforms.get(1).enabled);

        Stage stage = (Stage) ((Profile) cache.moduleCache.findById(502)).findSetting(Stage.class);
        assertEquals(MediaRef.MediaType.VIDEO, stage.source.type);
        assertEquals(4000, stage.source.range.second.numerator);
        assertEquals(0, stage.get(0).getSource(MediaRef.MediaType.ITEM).range.first.denominator);

        WindowLayout poster = (WindowLayout) ((Profile) cache.moduleCache.findById(503)).findSetting(WindowLayout.class);
        assertEquals("https://portal.client.example/media/poster.png", poster.url);
        Window region = poster.get(0);
        assertEquals("Results", region.title);
        assertEquals("video", region.type);
        assertEquals(110, region.right);
        assertEquals(1, region.children.size());
        assertEquals(Boolean.TRUE, region.children.getAttribute("haveforum"));

        // The slides keep the order of the report, each with its own module, number and per-type
        // media sources.
        RangeList ranges = cache.indexedSlides;
        assertEquals(2, ranges.size());
        assertEquals(901, ranges.get(0).slideId);
        assertEquals(2, ranges.get(1).number);
        assertEquals(502, ranges.get(1).module);
        assertEquals("https://portal.client.example/media/clip.mp4", ranges.get(1).getSource(MediaRef.MediaType.VIDEO).uri.toString());
        assertEquals("https://portal.client.example/media/v2.png", ranges.get(1).getSource(MediaRef.MediaType.IMAGE).uri.toString());
    }

    @Test
    public void retainAllAndIteratorRemovalKeepTheIdsInLine() throws Exception {
        // findById runs before each change, so the test checks that lookups made after retainAll
        // or iterator removal still agree with the list's contents.
        IdentifiedList list = new IdentifiedList();
        Link a = new Link(1);
        Link b = new Link(2);
        list.add(a);
        list.add(b);
        list.findById(1);
        list.retainAll(Collections.singleton(b));
        assertEquals(1, list.size());
        assertEquals(b, list.findById(2));

        Link c = new Link(3);
        list.add(c);
        list.findById(3);
        Iterator<?> it = list.iterator();
        it.next();
        // This removes the first entry, the one with id 2, and id 3 must still be found.
        it.remove();
        assertEquals(c, list.findById(3));
    }
}
