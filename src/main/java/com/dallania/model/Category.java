/*
 * Keyed record pairing a name and a date with an event id.
 */
package com.dallania.model;

import java.util.Date;

public final class Category extends Keyed {
    public String name;
    public Date date;
    public int eventId;

    public Category(int key) {
        super(key);
    }

}
