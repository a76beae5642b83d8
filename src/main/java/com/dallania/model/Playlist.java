/*
 * Holds playlist items, each a label with an integer position that PlaylistComparator sorts by.
 */
package com.dallania.model;

import java.util.ArrayList;

public final class Playlist {
    public ArrayList<Item> items = new ArrayList<>();

    public static final class Item {
        public String label;
        public int position;

    }

}
