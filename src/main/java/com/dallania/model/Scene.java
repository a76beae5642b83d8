package com.dallania.model;

import java.util.ArrayList;
import java.util.List;

public class Scene {
    public int top;
    public int left;
    public List<MediaRef> sources = new ArrayList<>();
    public Playlist playlist;

    public Scene() {
    }

    /**
     * Matches on the ref's own index field, not its position in sources. The first match wins, and
     * the result is null if none match.
     */
    public final MediaRef getSource(int index) {
        for (MediaRef ref : this.sources) {
            if (ref.index == index) {
                return ref;
            }
        }
        return null;
    }

    public final void setPosition(int left2, int top2) {
        this.left = left2;
        this.top = top2;
    }

    public final void addSource(MediaRef value) {
        this.sources.add(value);
    }

}
