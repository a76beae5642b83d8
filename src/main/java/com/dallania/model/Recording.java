package com.dallania.model;

import java.net.URI;
import java.util.Date;

public final class Recording extends Keyed {
    public String title;
    public String genre;
    public URI url;
    public Date startTime;
    public Date endTime;
    public int duration;

    public Recording(int key) {
        super(key);
    }

}
