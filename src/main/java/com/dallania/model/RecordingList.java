/*
 * IdentifiedList that sorts recordings newest first by start time whenever its key table is
 * rebuilt.
 */
package com.dallania.model;

import java.util.Collections;
import java.util.Comparator;

public final class RecordingList extends IdentifiedList {
    @Override
    public final synchronized void rebuildIds() {
        Collections.sort(items, new RecordingOrder());
        super.rebuildIds();
    }

    final class RecordingOrder implements Comparator {
        RecordingOrder() {
        }

        @Override
        public final int compare(Object a, Object b) {
            Recording r1 = (Recording) a;
            Recording r2 = (Recording) b;
            // The arguments are swapped to give descending order. A null startTime throws
            // NullPointerException during the sort.
            return r2.startTime.compareTo(r1.startTime);
        }
    }
}
