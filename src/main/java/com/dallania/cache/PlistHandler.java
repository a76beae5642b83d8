/*
 * Parses a plist-style XML feed with SAX and writes what it reads into the caches of a
 * CacheManager. The feed covers groups, events, content types, authors, presentations, sessions,
 * topics, modules with their compositions, indexed slides, top-level kvsetting values and the
 * current user's selection. startElement pushes an interned id for each element onto a depth stack
 * and matches the full path with isPath. For a list item it creates or fetches the cached object
 * and sets state to its kind; inside modules and slide lists it builds nested structure from
 * attributes. endElement fills fields of the current object from the text gathered by characters,
 * then pops the stack, so nested elements rely on their enclosing item having opened first and set
 * state, currentItem, composition and slide.
 */
package com.dallania.cache;

import com.dallania.model.Channel;
import com.dallania.model.Playlist;
import com.dallania.model.RowIndex;
import com.dallania.model.Screen;
import com.dallania.model.Program;
import com.dallania.model.Stage;
import com.dallania.model.Recording;
import com.dallania.model.Link;
import com.dallania.model.RangeList;
import com.dallania.model.Range;
import com.dallania.model.Keyed;
import com.dallania.model.MediaRef;
import com.dallania.model.Profile;
import com.dallania.model.OrderedList;
import com.dallania.model.AffineMatrix;
import com.dallania.model.WindowLayout;
import com.dallania.model.Window;
import com.dallania.model.Category;
import com.dallania.model.Scene;
import com.dallania.model.AttributedList;
import com.dallania.model.Favorite;
import com.dallania.model.Frame;
import com.dallania.math.Rational;
import com.dallania.math.RationalPair;
import com.dallania.account.ChannelSelection;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One handler holds the parse state of one document at a time, and startDocument must run before
 * any element callback because it allocates the text buffer and path stack. The constructor's mode
 * changes two behaviours: mode 1 clears the caches when an event-list starts, and mode 2 resets
 * the user's favorites set when a favorites element starts.
 */
public final class PlistHandler extends DefaultHandler {
    /**
     * Object that endElement writes into: the cached instance for the list item being parsed, or
     * the user's ChannelSelection; null between items.
     */
    private Keyed currentItem;
    // Ids of the element names along the current path, indexed by depth
    private short[] nameIds;

    /**
     * Character data since the last start or end tag; cleared at both, so an element with children
     * keeps only the text after its last child.
     */
    private StringBuffer text;

    /**
     * Module setting that composition elements fill (a RowIndex, Stage or WindowLayout), or null
     * when the composition type is not recognised or no module is open.
     */
    private AttributedList<?> composition;

    /**
     * Last slide started, either in a module composition or as a Range of the indexed-slides list;
     * later media, thumbnail, transcript and anim-pointer elements attach to it.
     */
    private Scene slide;
    private Window region;
    /**
     * Name, type and optional separator of the kvsetting item being read, captured by
     * readKvSetting at its start tag and consumed by storeKvValue at its end tag.
     */
    private String itemName;
    private String itemType;
    private String separator;
    /**
     * Number of open elements, which is also the count of valid entries in nameIds.
     */
    private int depth;
    // Which list is being parsed; selects the branch taken in endElement
    private int state;
    /**
     * Destination of parsed objects; each list kind has its own cache, and its addOrGet supplies
     * the instance that gets filled.
     */
    private CacheManager cache;
    private int mode;
    /**
     * Interns element names to short ids starting at 1, so an unused slot of nameIds (0) never
     * matches a name; startDocument does not reset it, so ids carry over between documents.
     */
    private Map<String, Short> elementIds;

    /**
     * Converts a kvsetting value by its declared type, compared ignoring case. Empty text gives
     * false, 0 or 0.0. A bool is true for "1" and otherwise only for "true" in any case, so "0" or
     * "yes" give false. Non-empty integer or double text that does not parse throws
     * NumberFormatException. An unrecognised type returns null, which storeKvValue skips, and the
     * type must not be null.
     */
    private static Object parseValue(String dataType, String dataValue) {
        if (dataType.equalsIgnoreCase("bool")) {
            if (dataValue.equalsIgnoreCase("")) {
                return new Boolean(false);
            }
            if (dataValue.equalsIgnoreCase("1")) {
                return new Boolean(true);
            }
            return Boolean.valueOf(dataValue);
        } else if (dataType.equalsIgnoreCase("integer")) {
            if (dataValue.equalsIgnoreCase("")) {
                return new Long(0);
            }
            return Long.valueOf(dataValue);
        } else if (dataType.equalsIgnoreCase("string")) {
            return dataValue;
        } else {
            if (!dataType.equalsIgnoreCase("double")) {
                return null;
            }
            if (dataValue.equalsIgnoreCase("")) {
                return new Double(0.0d);
            }
            return Double.valueOf(dataValue);
        }
    }

    /**
     * Returns the id for an element name, assigning the next one (map size plus one) on first
     * sight. isPath calls it for every name it tests, so names that only appear in path checks
     * also receive ids.
     */
    private short nameId(String name) {
        if (!this.elementIds.containsKey(name)) {
            short size = (short) (this.elementIds.size() + 1);
            this.elementIds.put(name, size);
            return size;
        }
        return this.elementIds.get(name).shortValue();
    }

    /**
     * Runs at every end tag while state is 8. A favorites/presentation-reference end selects the
     * int in its text; the end of user-show-agreement sets changed, which startElement cleared
     * when user-info opened.
     */
    private void handleUserInfo() {
        ChannelSelection channelSelection = (ChannelSelection) this.currentItem;
        if (isPath("plist", "user-info", "favorites", "presentation-reference")) {
            channelSelection.select(Integer.parseInt(this.text.toString()));
        } else if (isPath("plist", "user-info", "user-show-agreement")) {
            channelSelection.changed = true;
        }
    }

    /**
     * Stores the finished kvsetting item into the given sink under itemName. With a separator the
     * text is split (String.split treats the separator as a regular expression) and each part
     * converted: "1,2,3" with separator "," and type integer becomes a list of the Longs 1, 2 and
     * 3. Empty text still splits into one empty part, so an integer list becomes just [0]. Without
     * a separator a single value is stored, and a null from an unknown type stores nothing,
     * whereas a list is stored even when its elements are null.
     */
    private void storeKvValue(AttributeSink attributeSink) {
        Object obj;
        if (this.separator != null) {
            ArrayList arrayList = new ArrayList<>();
            obj = arrayList;
            String[] parts = this.text.toString().split(this.separator);
            if (parts.length > 0) {
                for (int i = 0; i < parts.length; i++) {
                    arrayList.add(parseValue(this.itemType, parts[i]));
                }
            }
        } else {
            obj = parseValue(this.itemType, this.text.toString());
        }
        if (obj != null) {
            attributeSink.set(this.itemName, obj);
        }
    }

    /**
     * Fills a MediaRef from a media element's attributes. The type attribute must be present; a
     * prefix other than image/, audio/ or video/ leaves the media type as it was. An unparsable
     * src leaves uri unset, and filesize is optional.
     */
    private static void readMedia(MediaRef mediaRef, Attributes attributes) {
        if (attributes.getValue("type").startsWith("image/")) {
            mediaRef.type = MediaRef.MediaType.image;
        } else if (attributes.getValue("type").startsWith("audio/")) {
            mediaRef.type = MediaRef.MediaType.audio;
        } else if (attributes.getValue("type").startsWith("video/")) {
            mediaRef.type = MediaRef.MediaType.video;
        }
        try {
            mediaRef.uri = new URI(attributes.getValue("src"));
        } catch (URISyntaxException e) {
        }
        String value = attributes.getValue("filesize");
        if (value != null) {
            mediaRef.size = Integer.parseInt(value);
        }
        // timescale is read only when timestart is present; otherwise the scale stays 0 and any
        // timeend becomes a Rational over 0.
        int scale = 0;
        if (attributes.getValue("timestart") != null) {
            scale = Integer.parseInt(attributes.getValue("timescale"));
        }
        Rational start = new Rational(0, scale);
        Rational end = new Rational(0, scale);
        if (attributes.getValue("timestart") != null) {
            start = new Rational(Long.parseLong(attributes.getValue("timestart")), scale);
        }
        if (attributes.getValue("timeend") != null) {
            end = new Rational(Long.parseLong(attributes.getValue("timeend")), scale);
        }
        // With a positive end the pair holds start and the span from start to end: timestart 100,
        // timeend 400 and timescale 100 give start 100/100 and span 300/100. Otherwise the pair
        // holds start and the zero end.
        mediaRef.range = end.numerator > 0 ? new RationalPair(start, end.subtract(start)) : new RationalPair(start, end);
    }

    /**
     * Captures the item's attributes for storeKvValue; a missing separator makes the value a
     * single item rather than a list.
     */
    private void readKvSetting(Attributes attributes) {
        this.separator = attributes.getValue("separator");
        this.itemName = attributes.getValue("name");
        this.itemType = attributes.getValue("type");
    }

    // True if the current element path is exactly the given element names
    private boolean isPath(String... path) {
        // Depth 0 means no element is open. The check runs from the deepest element upward and
        // stops at the first mismatch; for plist/group-list/group the depth must be 3 and slots 0
        // to 2 must hold those three ids.
        if (this.depth == 0) {
            return false;
        }
        int length = path.length;
        if (length != this.depth) {
            return false;
        }
        for (int i = length - 1; i >= 0; i--) {
            if (this.nameIds[i] != nameId(path[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several calls, so the pieces are appended rather
        // than replacing the buffer.
        this.text.append(ch, start, length);
    }

    @Override
    public final void endDocument() {
        // Lets the cache manager reset once the whole document has been read.
        this.cache.resetAll();
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        // The paths tested here include the element being closed, because depth is decremented
        // only at the end. Closing a list item resets state and currentItem first, so the switch
        // below falls to its default for that closing tag, and tags outside any item update
        // nothing.
        if (isPath("plist", "group-list", "group") || isPath("plist", "event-list", "event")) {
            this.state = 0;
            this.currentItem = null;
        } else if (isPath("plist", "kvsetting", "item")) {
            // Top-level kvsetting items are stored directly in the cache manager.
            storeKvValue(this.cache);
        } else if (isPath("plist", "content-type-list", "content-type") || isPath("plist", "presentation-list", "presentation") || isPath("plist", "author-list", "author") || isPath("plist", "session-list", "session") || isPath("plist", "topic-list", "topic")) {
            this.state = 0;
            this.currentItem = null;
        } else if (isPath("plist", "module-list", "module") || isPath("plist", "indexed-slides-list")) {
            this.state = 0;
            this.currentItem = null;
            this.composition = null;
            this.slide = null;
        } else if (isPath("plist", "user-info")) {
            this.state = 0;
            this.currentItem = null;
        }
        // Each case writes the closing element's text into the current item, matching on the
        // element name only, so a same-named element nested anywhere inside the item is applied
        // too. Integer fields use Integer.parseInt, whose NumberFormatException on bad text
        // propagates out of the handler.
        switch (this.state) {
            case 1: {
                Link link = (Link) this.currentItem;
                if (qName.equals("title")) {
                    link.title = this.text.toString();
                } else if (qName.equals("event-count")) {
                    link.eventCount = Integer.parseInt(this.text.toString());
                } else if (qName.equals("logo")) {
                    // A logo that is not a valid URI is ignored and the previous value kept;
                    // home-url below behaves the same way.
                    try {
                        link.logoUrl = new URI(this.text.toString());
                    } catch (URISyntaxException e) {
                    }
                } else if (qName.equals("home-url")) {
                    try {
                        link.homeUrl = new URI(this.text.toString());
                    } catch (URISyntaxException e) {
                    }
                }
                break;
            }
            case 2: {
                Recording recording = (Recording) this.currentItem;
                if (qName.equals("title")) {
                    recording.title = this.text.toString();
                } else if (qName.equals("group-reference")) {
                    recording.groupId = Integer.parseInt(this.text.toString());
                } else if (qName.equals("location")) {
                    recording.location = this.text.toString();
                } else if (qName.equals("date-from")) {
                    // Event dates carry no time of day; text that does not match yyyy-MM-dd leaves
                    // startTime, and for date-to endTime, unchanged.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    try {
                        recording.startTime = dateFormat.parse(this.text.toString());
                    } catch (ParseException e) {
                    }
                } else if (qName.equals("date-to")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    try {
                        recording.endTime = dateFormat.parse(this.text.toString());
                    } catch (ParseException e) {
                    }
                } else if (qName.equals("logo-small")) {
                    String toString = this.text.toString();
                    // Empty text leaves the logo url unchanged, while an unparsable one clears it.
                    if (!toString.equals("")) {
                        try {
                            recording.logoUrl = new URI(toString);
                        } catch (URISyntaxException e) {
                            recording.logoUrl = null;
                        }
                    }
                }
                break;
            }
            case 3: {
                Frame frame = (Frame) this.currentItem;
                if (qName.equals("title")) {
                    frame.label = this.text.toString();
                } else if (qName.equals("group-reference")) {
                    frame.groupId = Integer.parseInt(this.text.toString());
                } else if (qName.equals("event-reference")) {
                    frame.eventId = Integer.parseInt(this.text.toString());
                } else if (qName.equals("total")) {
                    frame.total = Integer.parseInt(this.text.toString());
                }
                break;
            }
            case 4: {
                Favorite favorite = (Favorite) this.currentItem;
                if (qName.equals("title")) {
                    favorite.title = this.text.toString();
                } else if (qName.equals("event-reference")) {
                    favorite.eventId = Integer.parseInt(this.text.toString());
                } else if (qName.equals("author-reference")) {
                    favorite.setChannelId(Integer.parseInt(this.text.toString()));
                } else if (qName.equals("session-reference")) {
                    favorite.setCategoryId(Integer.parseInt(this.text.toString()));
                } else if (qName.equals("topic-reference")) {
                    favorite.setProgramId(Integer.parseInt(this.text.toString()));
                } else if (qName.equals("disclosure")) {
                    favorite.disclosure = this.text.toString();
                } else if (qName.equals("identifier")) {
                    favorite.identifier = this.text.toString();
                } else if (qName.equals("publish-date")) {
                    // Publish dates include a time of day, yyyy-MM-dd HH:mm:ss; a parse failure
                    // keeps the previous date.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    try {
                        favorite.publishDate = dateFormat.parse(this.text.toString());
                    } catch (ParseException e) {
                    }
                } else if (qName.equals("url")) {
                    try {
                        favorite.url = new URI(this.text.toString());
                    } catch (URISyntaxException e) {
                    }
                }
                break;
            }
            case 5: {
                Category category = (Category) this.currentItem;
                if (qName.equals("title")) {
                    category.name = this.text.toString();
                } else if (qName.equals("date")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    try {
                        category.date = dateFormat.parse(this.text.toString());
                    } catch (ParseException e) {
                    }
                } else if (qName.equals("event-reference")) {
                    category.eventId = Integer.parseInt(this.text.toString());
                }
                break;
            }
            case 6: {
                Profile profile = (Profile) this.currentItem;
                if (qName.equals("name")) {
                    profile.name = this.text.toString();
                } else if (qName.equals("presentation-reference")) {
                    profile.presentationId = Integer.parseInt(this.text.toString());
                } else if (qName.equals("poster")) {
                    try {
                        profile.posterUri = new URI(this.text.toString());
                    } catch (URISyntaxException e) {
                    }
                } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "kvsetting", "item")) {
                    // A composition-level kvsetting item is stored into the setting at the last
                    // index of the module's settings.
                    AttributedList setting = profile.getSetting(profile.getSettingCount() - 1);
                    storeKvValue(setting);
                } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "region", "composition", "kvsetting", "item")) {
                    // Values go to the children list of the last window of the first WindowLayout
                    // that findSetting returns, where the region's player reads them.
                    WindowLayout windowLayout = (WindowLayout) profile.findSetting(WindowLayout.class);
                    AttributedList scenes = ((Window) windowLayout.get(windowLayout.size() - 1)).children;
                    storeKvValue(scenes);
                } else {
                    isPath("plist", "module-list", "module", "composition-list", "composition", "region");
                }
                // Region title and type are written to the last window of the WindowLayout that
                // findSetting returns.
                if (isPath("plist", "module-list", "module", "composition-list", "composition", "region", "title")) {
                    WindowLayout windowLayout = (WindowLayout) profile.findSetting(WindowLayout.class);
                    ((Window) windowLayout.get(windowLayout.size() - 1)).title = this.text.toString();
                } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "region", "type")) {
                    WindowLayout windowLayout = (WindowLayout) profile.findSetting(WindowLayout.class);
                    ((Window) windowLayout.get(windowLayout.size() - 1)).type = this.text.toString();
                } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "slide", "transcript", "text")) {
                    // A transcript text end sets the label of the item its start tag appended, the
                    // last item in the playlist of the last scene in the module's last setting.
                    OrderedList<?> setting = profile.getSetting(profile.getSettingCount() - 1);
                    Playlist playlist = ((Scene) setting.get(setting.size() - 1)).playlist;
                    int last = playlist.items.size() - 1;
                    playlist.items.get(last).label = this.text.toString();
                } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "slide", "transcript")) {
                    OrderedList<?> setting = profile.getSetting(profile.getSettingCount() - 1);
                    Playlist playlist = ((Scene) setting.get(setting.size() - 1)).playlist;
                    // Sorting once, when the transcript closes, orders its items by position
                    // ascending; Collections.sort is stable, so items with equal positions keep
                    // their document order.
                    if (playlist.items.size() > 1) {
                        Collections.sort(playlist.items, new Comparator<Playlist.Item>() {
                            @Override
                            public final int compare(Playlist.Item first, Playlist.Item second) {
                                return first.position < second.position ? -1 : first.position == second.position ? 0 : 1;
                            }
                        });
                    }
                }
                break;
            }
            case 7: {
                Program program = (Program) this.currentItem;
                if (qName.equals("title")) {
                    program.title = this.text.toString();
                } else if (qName.equals("date")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    try {
                        program.date = dateFormat.parse(this.text.toString());
                    } catch (ParseException e) {
                    }
                } else if (qName.equals("event-reference")) {
                    program.eventId = Integer.parseInt(this.text.toString());
                }
                break;
            }
            case 8:
                // User-info tags are matched by full path, not by name, inside handleUserInfo.
                handleUserInfo();
                break;
            case 9: {
                Channel channel = (Channel) this.currentItem;
                // An author's display name comes from its title element.
                if(qName.equals("title")){
                    channel.name = this.text.toString();
                }else if(qName.equals("first-name")){
                    channel.firstName = this.text.toString();
                }else if(qName.equals("last-name")){
                    channel.lastName = this.text.toString();
                }else if(qName.equals("country")){
                    channel.country = this.text.toString();
                }else if(qName.equals("picture")){
                    try{
                        channel.pictureUri = new URI(this.text.toString());
                    }catch (URISyntaxException e){}
                }else if (qName.equals("biography")){
                    channel.biography = this.text.toString();
                }
                break;
            }
            default:
                break;
        }
        // Popping the stack and clearing the text only after the checks above keeps those paths
        // inclusive of the closing element and stops its text from leaking into the parent's.
        this.depth--;
        this.text.setLength(0);
    }

    @Override
    public final void startDocument() {
        // Fresh buffer and a 50-slot path stack for each document; nesting deeper than 50 elements
        // would index past the array in startElement.
        this.text = new StringBuffer();
        this.nameIds = new short[50];
        this.depth = 0;
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Pushing the name before any isPath call makes every path test below include the element
        // being opened; clearing the text drops whatever came between the previous tag and this
        // one.
        this.nameIds[this.depth] = nameId(qName);
        this.depth++;
        this.text.setLength(0);
        if (isPath("plist", "group-list", "group")) {
            this.state = 1;
            // Starting a group discards any indexed-slides list the cache holds.
            this.cache.indexedSlides = null;
            this.currentItem = new Link(Integer.parseInt(attributes.getValue("id")));
            // The freshly built item carries only the id; whatever addOrGet returns becomes
            // currentItem, so end tags update the instance the cache holds for that id. Every list
            // item start below follows this pattern and needs an integer id attribute.
            this.currentItem = this.cache.groupCache.addOrGet(this.currentItem);
        } else if (isPath("plist", "kvsetting", "item")) {
            readKvSetting(attributes);
        } else if (isPath("plist", "event-list", "event")) {
            this.state = 2;
            this.currentItem = new Recording(Integer.parseInt(attributes.getValue("id")));
            this.currentItem = this.cache.eventCache.addOrGet(this.currentItem);
        } else if (isPath("plist", "content-type-list", "content-type")) {
            this.state = 3;
            this.currentItem = new Frame(Integer.parseInt(attributes.getValue("id")));
            this.currentItem = this.cache.contentTypeCache.addOrGet(this.currentItem);
        } else if (isPath("plist", "author-list", "author")) {
            this.state = 9;
            this.currentItem = new Channel(Integer.parseInt(attributes.getValue("id")));
            this.currentItem = this.cache.authorCache.addOrGet(this.currentItem);
        }else if (isPath("plist", "presentation-list", "presentation")) {
            this.state = 4;
            this.currentItem = new Favorite(Integer.parseInt(attributes.getValue("id")));
            this.currentItem = this.cache.getPresentationCache().addOrGet(this.currentItem);
        } else if (isPath("plist", "session-list", "session")) {
            this.state = 5;
            this.currentItem = new Category(Integer.parseInt(attributes.getValue("id")));
            this.currentItem = this.cache.sessionCache.addOrGet(this.currentItem);
        } else if (isPath("plist", "topic-list", "topic")) {
            this.state = 7;
            this.currentItem = new Program(Integer.parseInt(attributes.getValue("id")));
            this.currentItem = this.cache.topicCache.addOrGet(this.currentItem);
        } else if (isPath("plist", "module-list", "module")) {
            this.state = 6;
            this.currentItem = new Profile(Integer.parseInt(attributes.getValue("id")));
            this.currentItem = this.cache.moduleCache.addOrGet(this.currentItem);
            // A new module has no composition until a composition element sets one.
            this.composition = null;
        } else if (!isPath("plist", "user-info")) {
            // A new event-list clears the caches only in mode 1.
            if (isPath("plist", "event-list") && this.mode == 1) {
                this.cache.clearCaches();
            } else if (isPath("plist", "indexed-slides-list")) {
                this.state = 10;
                this.cache.indexedSlides = new RangeList();
            }
        } else {
            // The user's selection lives in the static ChannelSelection.current, created on first
            // use with this id and otherwise reused, so level and userId are overwritten by each
            // user-info element.
            this.state = 8;
            int userId = Integer.parseInt(attributes.getValue("id"));
            if (ChannelSelection.current == null) {
                ChannelSelection.current = new ChannelSelection(userId);
            }
            ChannelSelection channelSelection = ChannelSelection.current;
            channelSelection.level = Integer.parseInt(attributes.getValue("level"));
            channelSelection.userId = Integer.parseInt(attributes.getValue("id"));
            channelSelection.changed = false;
            this.currentItem = channelSelection;
        }
        // Indexed slides are built entirely from attributes at their start tags.
        if (this.state == 10) {
            if (isPath("plist", "indexed-slides-list", "indexed-slide")) {
                RangeList rangeList = this.cache.indexedSlides;
                Range range = new Range();
                this.slide = range;
                range.slideId = Integer.parseInt(attributes.getValue("id"));
                range.index = Integer.parseInt(attributes.getValue("index"));
                range.number = Integer.parseInt(attributes.getValue("no"));
                range.module = Integer.parseInt(attributes.getValue("module"));
                // vidurl is URL-decoded before becoming the URI; on a URI failure the stack trace
                // is printed and the MediaRef, left without a uri, is still added as a video
                // source.
                String decode = URLDecoder.decode(attributes.getValue("vidurl"));
                MediaRef mediaRef = new MediaRef();
                try {
                    mediaRef.uri = new URI(decode);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                mediaRef.type = MediaRef.MediaType.video;
                range.addSource(mediaRef);
                rangeList.add(range);
            }
            // Thumbnail media of an indexed slide are added as sources of the Range held in slide.
            if (isPath("plist", "indexed-slides-list", "indexed-slide", "thumbnail", "media")) {
                Scene scene = this.slide;
                MediaRef mediaRef = new MediaRef();
                readMedia(mediaRef, attributes);
                scene.addSource(mediaRef);
            }
        }
        if (this.state == 6) {
            if (isPath("plist", "module-list", "module", "composition-list", "composition")) {
                this.region = null;
                String type = attributes.getValue("type");
                String posterImage = attributes.getValue("eposterimg");
                String name = attributes.getValue("name");
                // The composition type selects the kind of setting added to the module
                OrderedList setting = type.equals("still") ? new RowIndex()
                        : type.equals("video") ? new Stage() : type.equals("poster") ? new WindowLayout() : null;
                // Whatever replaceSetting returns becomes composition and is cleared, so a module
                // parsed again does not keep old slides or windows; an unknown type leaves
                // composition null.
                this.composition = setting == null ? null : ((Profile) this.currentItem).replaceSetting(setting);
                if (this.composition != null) {
                    this.composition.clear();
                    if (type.equals("poster")) {
                        ((WindowLayout)this.composition).url = posterImage;
                    }
                    this.composition.name = name;
                }
            } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "kvsetting", "item")) {
                readKvSetting(attributes);
            } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "media")) {
                // Composition-level media apply only to video compositions, and the source goes to
                // the first Stage that findSetting returns.
                if (this.composition instanceof Stage) {
                    Stage stage = (Stage) ((Profile) this.currentItem).findSetting(Stage.class);
                    MediaRef mediaRef = new MediaRef();
                    readMedia(mediaRef, attributes);
                    stage.source = mediaRef;
                }
            } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "slide")) {
                Scene scene;
                // Still compositions get Screen slides, which can carry anim-pointer transforms;
                // other kinds get plain Scenes.
                if (this.composition instanceof RowIndex) {
                    scene = new Screen();
                } else {
                    scene = new Scene();
                }
                // Size is set only when width is given, and then height must be present as well.
                if (attributes.getValue("width") != null) {
                    scene.setSize(Integer.parseInt(attributes.getValue("width")),
                            Integer.parseInt(attributes.getValue("height")));
                }
                ((AttributedList) this.composition).add((Object) scene);
                this.slide = scene;
            } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "slide", "media")) {
                Scene scene = this.slide;
                MediaRef mediaRef = new MediaRef();
                readMedia(mediaRef, attributes);
                scene.addSource(mediaRef);
            } else if (!isPath("plist", "module-list", "module", "composition-list", "composition", "slide", "thumbnail", "media")) {
                if (isPath("plist", "module-list", "module", "composition-list", "composition", "slide", "transcript")) {
                    // Each transcript element gives the slide a new, empty playlist that its text
                    // children fill.
                    this.slide.playlist = new Playlist();
                } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "slide", "anim-pointer")) {
                    // anim-pointer expects a Screen slide, meaning a still composition; it
                    // replaces the transform lists so each pointer animation starts empty.
                    Screen screen = (Screen) this.slide;
                    int frameCount = Integer.parseInt(attributes.getValue("framecount"));
                    float rate = Float.parseFloat(attributes.getValue("rate"));
                    screen.hasPointer = true;
                    screen.frameCount = frameCount;
                    screen.transforms = new Vector<>();
                    screen.transformIds = new ArrayList<>();
                    screen.frameRate = rate;
                } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "slide", "anim-pointer", "trans")) {
                    Screen screen = (Screen) this.slide;
                    int frame = Integer.parseInt(attributes.getValue("frm"));
                    AffineMatrix affineMatrix = new AffineMatrix();
                    affineMatrix.index = frame;
                    String scaleX = attributes.getValue("a");
                    affineMatrix.hasMatrix = false;
                    // The matrix components are taken only when a is present and non-empty.
                    // Otherwise hasMatrix stays false and only alpha may apply.
                    if (scaleX != null && !scaleX.equals("")) {
                        affineMatrix.setComponents(scaleX, attributes.getValue("b"), attributes.getValue("c"), attributes.getValue("d"), attributes.getValue("tx"), attributes.getValue("ty"));
                        affineMatrix.hasMatrix = true;
                    }
                    affineMatrix.hasOpacity = false;
                    String alpha = attributes.getValue("alpha");
                    if (alpha != null && !alpha.equals("")) {
                        affineMatrix.hasOpacity = true;
                        affineMatrix.opacity = Double.parseDouble(alpha);
                    }
                    // Ordinary trans entries are added with enabled false, unlike remove entries.
                    affineMatrix.enabled = false;
                    screen.addTransform(affineMatrix);
                } else if (!isPath("plist", "module-list", "module", "composition-list", "composition", "slide", "anim-pointer", "remove")) {
                    if (isPath("plist", "module-list", "module", "composition-list", "composition", "region")) {
                        // Region attributes id, x, y, w, h and index are all required; each window
                        // is appended, so the last window is the current region for its nested
                        // elements.
                        int regionId = Integer.parseInt(attributes.getValue("id"));
                        int x = Integer.parseInt(attributes.getValue("x"));
                        int y = Integer.parseInt(attributes.getValue("y"));
                        int width = Integer.parseInt(attributes.getValue("w"));
                        int height = Integer.parseInt(attributes.getValue("h"));
                        int index = Integer.parseInt(attributes.getValue("index"));
                        Window window = new Window(regionId, x, y, width, height, index);
                        ((WindowLayout)this.composition).add(window);
                        new StringBuilder("region id = ").append(String.valueOf(regionId));
                    } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "region", "composition")) {
                        ((Window)((WindowLayout)this.composition).get(((WindowLayout)this.composition).size() - 1)).scenes = new AttributedList<>();
                    } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "region", "composition", "kvsetting", "item")) {
                        WindowLayout windowLayout = (WindowLayout) this.composition;
                        windowLayout.get(windowLayout.size() - 1);
                        // Only the item's attributes are kept here; its value is stored at the end
                        // tag into the last window's children list.
                        readKvSetting(attributes);
                    } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "region", "composition", "slide")) {
                        // Region slides are plain Scenes appended to the last window's children,
                        // the same list that region kvsetting values go to.
                        WindowLayout windowLayout = (WindowLayout) this.composition;
                        AttributedList children = ((Window) windowLayout.get(windowLayout.size() - 1)).children;
                        Scene scene = new Scene();
                        if (attributes.getValue("width") != null) {
                            scene.setSize(Integer.parseInt(attributes.getValue("width")),
                                    Integer.parseInt(attributes.getValue("height")));
                        }
                        children.add(scene);
                    } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "region", "composition", "slide", "media")) {
                        WindowLayout windowLayout = (WindowLayout) this.composition;
                        AttributedList children = ((Window) windowLayout.get(windowLayout.size() - 1)).children;
                        // Region slide media attach to the last child, which is the slide just
                        // started.
                        Scene scene = (Scene) children.get(children.size() - 1);
                        MediaRef mediaRef = new MediaRef();
                        readMedia(mediaRef, attributes);
                        scene.addSource(mediaRef);
                    } else if (isPath("plist", "module-list", "module", "composition-list", "composition", "slide", "transcript", "text")) {
                        Playlist playlist = this.slide.playlist;
                        // time is multiplied by 1000 and truncated to int, so time="2.5" gives
                        // position 2500; the label stays empty until the end tag supplies the
                        // text.
                        int position = (int) (Double.parseDouble(attributes.getValue("time")) * 1000.0d);
                        Playlist.Item item = new Playlist.Item();
                        item.label = "";
                        item.position = position;
                        playlist.items.add(item);
                    }
                } else {
                    Screen screen2 = (Screen) this.slide;
                    int frame = Integer.parseInt(attributes.getValue("frm"));
                    AffineMatrix affineMatrix = new AffineMatrix();
                    affineMatrix.index = frame;
                    // A removal is recorded as a transform marked enabled (reset) at frame frm.
                    affineMatrix.enabled = true;
                    screen2.addTransform(affineMatrix);
                }
            } else {
                // This branch is the slide/thumbnail/media path, so thumbnails are added to the
                // slide as sources exactly like its media.
                Scene scene = this.slide;
                MediaRef mediaRef = new MediaRef();
                readMedia(mediaRef, attributes);
                scene.addSource(mediaRef);
            }
        }
        if (this.state != 8) {
            boolean isPublic = true;
            // A group's ispublic flag comes from the value attribute: 0 or less gives false and
            // anything greater true, so value="0" is false and value="1" is true.
            if (this.state == 1 && qName.equals("ispublic")) {
                Link link = (Link) this.currentItem;
                if (Integer.parseInt(attributes.getValue("value")) <= 0) {
                    isPublic = false;
                }
                link.isPublic = isPublic;
            }
        } else if (this.mode == 2) {
            // In mode 2 a favorites element puts an empty sorted index set on the selection before
            // its presentation-reference children are selected.
            if (qName.equals("favorites")) {
                ((ChannelSelection) this.currentItem).selectedIndices = new TreeSet<>();
            }
        }
        if (this.state == 9) {
            // An author's country code comes from the code attribute of the country start tag,
            // while its name comes from the text at the end tag.
            if(qName.equals("country")){
                ((Channel) this.currentItem).countryCode = attributes.getValue("code");
            }
        }

    }

    /**
     * The cache and mode are fixed for the handler's lifetime; state and depth start at 0 and are
     * reset again as items and documents close or start.
     */
    public PlistHandler(CacheManager cacheManager, int mode) {
        this.state = 0;
        this.depth = 0;
        this.cache = cacheManager;
        this.mode = mode;
        this.elementIds = new HashMap<>();
    }
}
