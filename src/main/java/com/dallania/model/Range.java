/*
 * Region with the index that RangeList sorts by, plus a slide id.
 */
package com.dallania.model;

public final class Range extends Region {
    public int index;
    public int slideId;

    public Range() {
    }

}
