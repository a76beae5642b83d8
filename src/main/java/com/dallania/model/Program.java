/*
 * Keyed record pairing a title and a date with an event id.
 */
package com.dallania.model;

import java.util.Date;

public final class Program extends Keyed {
    public String title;
    public Date date;
    public int eventId;

    public Program(int key) {
        super(key);
    }

}
