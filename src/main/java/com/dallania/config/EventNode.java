package com.dallania.config;

import java.util.Locale;

public final class EventNode extends GroupNode {
    public int eventId = 0;
    public int conferenceId = 0;
    public int moduleId = 0;
    public int extraFlags = 0;

    public EventNode() {
        this(0);
    }

    public EventNode(int grpId) {
        super(grpId);
    }
    
    private EventNode(int gps, int evtId) {
        super(gps);
        this.eventId = evtId;
    }

    private EventNode(int gps, int evtId, int conf_type) {
        this(gps, evtId);
        this.type = conf_type;
    }

    private EventNode(int gps, int evtId, int conf_type, int confId) {
        this(gps, evtId, conf_type);
        this.conferenceId = confId;
    }
    
    public EventNode(int gps, int evtId, int conf_type, int confId, int moduleNumId) {
        this(gps, evtId, conf_type, confId); //forward constructor
        this.moduleId = moduleNumId;
    }
    
    public EventNode(int gps, int evtId, int confId, int moduleNumId, int extra, byte prio) {
        this(gps, evtId, 1, confId, moduleNumId);
        this.moduleId = moduleNumId;
        this.extraFlags = extra;
    }

    @Override
    public final boolean hasChildren() {
        return false;
    }
    
    @Override
    public final EventNode getChild(int index) {
        return this;
    }

    @Override
    public final String toString() {
        return String.format(Locale.ENGLISH, "group=%d, event=%d, ctype=%d, conf=%d, module=%d", id, eventId, type, conferenceId, moduleId);
    }

    public final int[] toIntArray() {
        return new int[] { id, eventId, type, conferenceId, moduleId };
    }
}
