/*
 * Orders Playlist items by ascending position.
 */
package com.dallania.model;

import java.util.Comparator;

public final class PlaylistComparator implements Comparator {
    final Playlist playlist;

    public PlaylistComparator(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public final int compare(Object a, Object b) {
        Playlist.Item i1 = (Playlist.Item) a;
        Playlist.Item i2 = (Playlist.Item) b;
        // The sign of the difference decides the order: positions 2 and 5 give -3, so the first
        // item sorts earlier.
        return i1.position - i2.position;
    }

}
