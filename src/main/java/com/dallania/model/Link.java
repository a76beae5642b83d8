/*
 * Keyed record with a title, logo and home URIs, an event count and a public flag.
 */
package com.dallania.model;

import java.net.URI;

public final class Link extends Keyed {
    public String title;
    public URI logoUrl;
    public int eventCount;
    public boolean isPublic;
    public URI homeUrl;

    public Link(int key) {
        super(key);
    }

}
