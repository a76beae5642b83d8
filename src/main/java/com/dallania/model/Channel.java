package com.dallania.model;

import java.net.URI;

/**
 * Lists built on IdentifiedList do not store or find a channel whose key is 0.
 */
public final class Channel extends Keyed {
    public String name;
    public String group;
    public String description;
    public String category;
    public String language;
    public URI streamUri;
    public String logo;

    public Channel(int key) {
        super(key);
    }

}
