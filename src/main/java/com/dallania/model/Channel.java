/*
 * Keyed record of name parts, country details, a biography and a picture URI, all assigned
 * directly by callers.
 */
package com.dallania.model;

import java.net.URI;

public final class Channel extends Keyed {
    public String name;
    public String country;
    public String lastName;
    public String biography;
    public String countryCode;
    public URI pictureUri;
    public String firstName;

    public Channel(int key) {
        super(key);
    }

}
