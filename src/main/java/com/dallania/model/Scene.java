package com.dallania.model;

import java.util.ArrayList;
import java.util.List;

public class Scene {
    public int height;
    public int width;
    public List<MediaRef> sources = new ArrayList<>();
    public Playlist playlist;

    public Scene() {
    }

    /**
     * Matches on the ref's own type field, not its position in sources. The first match wins, and
     * the result is null if none match.
     */
    public final MediaRef getSource(int type) {
        for (MediaRef ref : this.sources) {
            if (ref.type == type) {
                return ref;
            }
        }
        return null;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void addSource(MediaRef value) {
        this.sources.add(value);
    }

}
