/*
 * Stand-in for the learning portal (not the real service): the users, groups and group content
 * that PortalServer answers from, read with Gson from stubs/portal/data/portal.json.
 */
package portal;

import java.util.List;
import java.util.Map;

final class PortalData {

    List<User> users;
    List<Group> groups;

    static class Node {
        int id;
    }

    static final class User extends Node {
        String name, password;
        int level;
        List<Integer> groups, favorites;
    }

    static final class Group extends Node {
        String code, domain, title;
        List<Event> events;
    }

    static final class Event extends Node {
        String title, location, from, to;
        List<Item> ctypes;
        List<Author> authors;
        List<Presentation> presentations;
    }

    static final class Item extends Node {
        String title;
    }

    static final class Author extends Node {
        String title, first, last, country;
    }

    static final class Presentation extends Node {
        int ctype, author;
        String title, date;
        List<Module> modules;
    }

    static final class Module extends Node {
        String name;
        List<Composition> compositions;
    }

    static final class Composition {
        String type, name, media, poster;
        List<Setting> settings;
        List<Slide> slides;
        List<Region> regions;
    }

    static final class Setting {
        String name, type, value;
    }

    static final class Slide extends Node {
        int width, height;
        String image, sound, thumb;
        Integer start, end;
        Pointer pointer;
        List<Cue> transcript;
    }

    /** A subtitle cue: its time in seconds from the slide's start. */
    static final class Cue {
        double time;
        String text;
    }

    /** A still slide's pointer: key frames as attribute maps, "remove": "1" for a removal. */
    static final class Pointer {
        int framecount;
        float rate;
        List<Map<String, String>> frames;
    }

    static final class Region extends Node {
        int x, y, w, h, index;
        String title, type;
    }

    /** The entry with this id, or a 404 naming what was asked for. */
    static <T extends Node> T find(List<T> list, int id, String what) throws PortalServer.Failure {
        for (T node : list)
            if (node.id == id)
                return node;
        throw new PortalServer.Failure(404, "unknown " + what + " " + id);
    }
}
