/*
 * Base type carrying the int key that IdentifiedList uses for identity.
 */
package com.dallania.model;

public class Keyed {
    protected int key = 0;

    public Keyed(int key) {
        this.key = key;
    }

    public final int getKey() {
        return this.key;
    }

}
