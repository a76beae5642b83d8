/*
 * Keyed record with a label, a left value that FrameList sorts by, and group id, event id and
 * total fields.
 */
package com.dallania.model;

public final class Frame extends Keyed {
    public String label;
    public int left;
    public int groupId;
    public int eventId;
    public int total;

    public Frame(int key) {
        super(key);
    }

}
