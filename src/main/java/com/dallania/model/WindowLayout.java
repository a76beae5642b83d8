/*
 * Ordered list of windows that stamps each added window with its position and finds the window
 * under a point. It also holds a URL string, which is turned into a URI or a UrlBuilder on
 * request.
 */
package com.dallania.model;

import com.dallania.config.UrlBuilder;

import java.net.URI;
import java.net.URISyntaxException;

public class WindowLayout extends OrderedList<Window> {
    public String url = "";

    /**
     * Floors the point, then tests every window with inclusive edges. When windows overlap, the
     * last match in list order wins. For example, (40.7, 5) floors to (40, 5), which hits a window
     * with x=10, right=40 whose vertical span covers 5.
     */
    public final Window findAt(float tx, float ty) {
        Window match = null;
        int tx2 = (int) Math.floor((double) tx);
        int ty2 = (int) Math.floor((double) ty);
        for (int i = 0; i < size(); i++) {
            Window window = get(i);
            boolean x = false;
            boolean y = false;
            if (tx2 >= window.x && tx2 <= window.right) {
                x = true;
            }
            if (ty2 >= window.y && ty2 <= window.bottom) {
                y = true;
            }
            if (x && y) {
                match = window;
            }
        }
        return match;
    }

    @Override
    public final void clear() {
        super.clear();
        this.url = "";
    }

    @Override
    public final void add(Window value) {
        value.index = this.items.size();
        super.add(value);
    }

    public final URI getUri() {
        // An empty url yields null, and a malformed one prints the stack trace and also yields
        // null, so getStreamSource returns null in both cases.
        if (this.url.isEmpty()) {
            return null;
        }
        try {
            return new URI(this.url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final UrlBuilder getStreamSource() {
        URI uri = getUri();
        if (uri == null) {
            return null;
        }
        return new UrlBuilder(uri);
    }

}
