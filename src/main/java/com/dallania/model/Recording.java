/*
 * Keyed record with a title, location, logo URI, start and end times, and a group id.
 */
package com.dallania.model;

import java.net.URI;
import java.util.Date;

public final class Recording extends Keyed {
    public String title;
    public String location;
    public URI logoUrl;
    public Date startTime;
    public Date endTime;
    public int groupId;

    public Recording(int key) {
        super(key);
    }

}
