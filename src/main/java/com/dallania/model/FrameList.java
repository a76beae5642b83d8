/*
 * IdentifiedList that sorts frames by ascending left value each time its key table is rebuilt.
 */
package com.dallania.model;

import java.util.Collections;
import java.util.Comparator;

public final class FrameList extends IdentifiedList {
    @Override
    public final synchronized void rebuildIds() {
        // Sorting before super.rebuildIds keeps ids aligned with item positions for findById. Any
        // non-Frame item makes the cast throw ClassCastException.
        Collections.sort(items, new FrameOrder());
        super.rebuildIds();
    }

    final class FrameOrder implements Comparator {
        FrameOrder() {
        }

        @Override
        public final int compare(Object a, Object b) {
            Frame f1 = (Frame) a;
            Frame f2 = (Frame) b;
            return Integer.compare(f1.left, f2.left);
        }
    }
}
