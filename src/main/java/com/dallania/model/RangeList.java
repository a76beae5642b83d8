/*
 * AttributedList of ranges, kept in ascending index order after every add.
 */
package com.dallania.model;

import java.util.Collections;
import java.util.Comparator;

public final class RangeList extends AttributedList<Range> {
    @Override
    public final void add(Range value) {
        super.add(value);
        // The whole list is re-sorted on each add. Collections.sort is stable, so ranges with
        // equal index keep their insertion order.
        Collections.sort(items, new Comparator() {
            @Override // java.util.Comparator
            public final int compare(Object a, Object b) {
                Range r1 = (Range) a;
                Range r2 = (Range) b;
                if (r1.index > r2.index) {
                    return 1;
                }
                return r1.index == r2.index ? 0 : -1;
            }
        });
    }

}
