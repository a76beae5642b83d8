/*
 * Stand-in for the learning portal (not the real service): builds a report, the plist XML that the
 * app's PlistHandler reads, for the levels a request names (group, event, ctype, conf = presentation,
 * module, comptype) or for a list of slide ids, from PortalData and for the logged-in user; a slide's
 * transcript comes as timed text cues.
 */
package portal;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Reports {

    private final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist>\n");
    private final File files;
    private String host;

    private Reports(File files) {
        this.files = files;
    }

    static String build(PortalData data, File files, PortalData.User user, Map<String, String> q)
            throws PortalServer.Failure {
        Reports r = new Reports(files);
        int groupId = PortalServer.number(q, "group", 0);
        PortalData.Group group = groupId > 0 ? PortalData.find(data.groups, groupId, "group") : null;
        boolean member = group != null && user.groups.contains(groupId);
        if (group != null) {
            r.open("group-list");
            if (member) {
                r.host = group.domain;
                r.open("group", "id", group.id);
                r.text("title", group.title);
                r.text("event-count", group.events.size());
                r.text("home-url", "https://" + group.domain + "/" + group.code + "/webview/main");
                r.close("group");
            }
            r.close("group-list");
        }
        if (q.containsKey("slides"))
            r.slides(data, user, group, q.get("slides"));
        else if (member)
            r.levels(group, q);
        else if (group == null)
            throw new PortalServer.Failure(400, "missing group");
        r.open("user-info", "id", user.id, "level", user.level);
        r.open("favorites");
        for (int id : user.favorites)
            r.text("presentation-reference", id);
        r.close("favorites");
        r.close("user-info");
        r.xml.append("</plist>\n");
        return r.xml.toString();
    }

    /** Each level asked narrows its list to that entry and adds the list of the level below. */
    private void levels(PortalData.Group group, Map<String, String> q) throws PortalServer.Failure {
        int eventId = PortalServer.number(q, "event", 0);
        PortalData.Event event = eventId > 0 ? PortalData.find(group.events, eventId, "event") : null;
        open("event-list");
        for (PortalData.Event e : group.events) {
            if (event != null && e != event) continue;
            open("event", "id", e.id);
            text("title", e.title);
            text("group-reference", group.id);
            text("location", e.location);
            text("date-from", e.from);
            text("date-to", e.to);
            close("event");
        }
        close("event-list");
        if (event == null) return;
        int ctypeId = PortalServer.number(q, "ctype", 0);
        // Module pages ask a module's report with the module's kind as ctype (openModuleVideo 1,
        // openModulePoster 2); its presentation's content type stands for it.
        if (q.containsKey("module"))
            ctypeId = PortalData.find(event.presentations, PortalServer.number(q, "conf", 0), "conf").ctype;
        PortalData.Item ctype = ctypeId > 0 ? PortalData.find(event.ctypes, ctypeId, "ctype") : null;
        open("content-type-list");
        for (PortalData.Item c : event.ctypes) {
            if (ctype != null && c != ctype) continue;
            int total = 0;
            for (PortalData.Presentation p : event.presentations)
                if (p.ctype == c.id) total++;
            open("content-type", "id", c.id);
            text("title", c.title);
            text("group-reference", group.id);
            text("event-reference", event.id);
            text("total", total);
            close("content-type");
        }
        close("content-type-list");
        open("author-list");
        for (PortalData.Author a : event.authors) {
            open("author", "id", a.id);
            text("title", a.title);
            text("first-name", a.first);
            text("last-name", a.last);
            text("country", a.country, "code", a.country);
            close("author");
        }
        close("author-list");
        if (ctype == null) return;
        int conf = PortalServer.number(q, "conf", 0);
        PortalData.Presentation presentation = conf > 0 ? PortalData.find(event.presentations, conf, "conf") : null;
        if (presentation != null && presentation.ctype != ctype.id)
            throw new PortalServer.Failure(404, "conf " + conf + " is not of ctype " + ctype.id);
        open("presentation-list");
        for (PortalData.Presentation p : event.presentations) {
            if (p.ctype != ctype.id || presentation != null && p != presentation) continue;
            open("presentation", "id", p.id);
            text("title", p.title);
            text("event-reference", event.id);
            text("author-reference", p.author);
            text("publish-date", p.date);
            close("presentation");
        }
        close("presentation-list");
        if (presentation == null) return;
        int moduleId = PortalServer.number(q, "module", 0);
        PortalData.Module module = moduleId > 0 ? PortalData.find(presentation.modules, moduleId, "module") : null;
        open("module-list");
        for (PortalData.Module m : presentation.modules) {
            if (module != null && m != module) continue;
            open("module", "id", m.id);
            text("name", m.name);
            text("presentation-reference", presentation.id);
            if (m == module)
                compositions(m, q.get("comptype"));
            close("module");
        }
        close("module-list");
    }

    private void compositions(PortalData.Module module, String comptype) {
        open("composition-list");
        for (PortalData.Composition c : module.compositions) {
            if (comptype != null && !comptype.equals(c.type)) continue;
            if (c.poster != null)
                open("composition", "type", c.type, "name", c.name, "eposterimg", url(c.poster));
            else
                open("composition", "type", c.type, "name", c.name);
            if (c.settings != null) {
                open("kvsetting");
                for (PortalData.Setting s : c.settings) {
                    text("item", s.value, "name", s.name, "type", s.type);
                }
                close("kvsetting");
            }
            if (c.media != null)
                media(c.media);
            if (c.slides != null) {
                for (PortalData.Slide s : c.slides) {
                    open("slide", "width", s.width, "height", s.height);
                    if (s.image != null) media(s.image);
                    if (s.sound != null) media(s.sound);
                    if (s.pointer != null) pointer(s.pointer);
                    if (s.start != null)
                        media(c.media, "timestart", s.start, "timeend", s.end, "timescale", 1000);
                    if (s.thumb != null) {
                        open("thumbnail");
                        media(s.thumb);
                        close("thumbnail");
                    }
                    if (s.transcript != null) {
                        open("transcript");
                        for (PortalData.Cue cue : s.transcript)
                            text("text", cue.text, "time", cue.time);
                        close("transcript");
                    }
                    close("slide");
                }
            }
            if (c.regions != null) {
                for (PortalData.Region g : c.regions) {
                    open("region", "id", g.id, "x", g.x, "y", g.y, "w", g.w, "h", g.h, "index", g.index);
                    text("title", g.title);
                    text("type", g.type);
                    close("region");
                }
            }
            close("composition");
        }
        close("composition-list");
    }

    private void pointer(PortalData.Pointer pointer) {
        open("anim-pointer", "framecount", pointer.framecount, "rate", pointer.rate);
        for (Map<String, String> frame : pointer.frames) {
            Map<String, String> attrs = new LinkedHashMap<>(frame);
            String name = attrs.remove("remove") != null ? "remove" : "trans";
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, String> attr : attrs.entrySet())
                Collections.addAll(list, attr.getKey(), attr.getValue());
            start(name, list.toArray());
            close(name);
        }
        close("anim-pointer");
    }

    /** The slides with these ids, searched in the group asked or else in all the user's groups. */
    private void slides(PortalData data, PortalData.User user, PortalData.Group only, String ids)
            throws PortalServer.Failure {
        Set<String> wanted = new HashSet<>(Arrays.asList(ids.split(",")));
        int found = 0;
        open("indexed-slides-list");
        for (PortalData.Group group : data.groups) {
            if (!user.groups.contains(group.id) || only != null && group != only) continue;
            host = group.domain;
            for (PortalData.Event e : group.events)
                for (PortalData.Presentation p : e.presentations)
                    for (PortalData.Module m : p.modules)
                        for (PortalData.Composition c : m.compositions)
                            for (int i = 0; c.slides != null && i < c.slides.size(); i++) {
                                PortalData.Slide s = c.slides.get(i);
                                if (!wanted.contains(String.valueOf(s.id))) continue;
                                found++;
                                open("indexed-slide", "id", s.id, "index", i, "no", i + 1, "module", m.id,
                                        "vidurl", c.media == null ? "" : encode(url(c.media)));
                                open("thumbnail");
                                media(s.thumb != null ? s.thumb : s.image);
                                close("thumbnail");
                                close("indexed-slide");
                            }
        }
        close("indexed-slides-list");
        if (!ids.isEmpty() && found != wanted.size())
            throw new PortalServer.Failure(404, "unknown slides in " + ids);
    }

    private void media(String path, Object... range) {
        File file = new File(files, path.substring("/files/".length()));
        xml.append("<media type=\"").append(PortalServer.mimeType(path)).append("\" src=\"").append(escape(url(path))).append('"');
        for (int i = 0; i < range.length; i += 2)
            xml.append(' ').append(range[i]).append("=\"").append(range[i + 1]).append('"');
        if (file.isFile())
            xml.append(" filesize=\"").append(file.length()).append('"');
        xml.append("/>\n");
    }

    private String url(String path) {
        return "https://" + host + path;
    }

    private void open(String name, Object... attrs) {
        start(name, attrs);
        xml.append('\n');
    }

    private void start(String name, Object... attrs) {
        xml.append('<').append(name);
        for (int i = 0; i < attrs.length; i += 2)
            xml.append(' ').append(attrs[i]).append("=\"").append(escape(String.valueOf(attrs[i + 1]))).append('"');
        xml.append('>');
    }

    private void close(String name) {
        xml.append("</").append(name).append(">\n");
    }

    private void text(String name, Object value, Object... attrs) {
        start(name, attrs);
        xml.append(escape(String.valueOf(value))).append("</").append(name).append(">\n");
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
