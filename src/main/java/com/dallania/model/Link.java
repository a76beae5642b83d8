package com.dallania.model;

import java.net.URI;

public final class Link extends Keyed {
    public String title;
    public URI url;
    public int rank;
    public boolean live;
    public URI thumbnailUrl;

    public Link(int key) {
        super(key);
    }

}
