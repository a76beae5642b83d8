/*
 * A leaf group node naming one event by group, event, content type, conference, module and slide
 * ids. Each private constructor adds one field and delegates to the one with one fewer argument,
 * down to GroupNode's id. toString and toIntArray both expose the first five values in the same
 * order and leave out slideId.
 */
package com.dallania.config;

import java.util.Locale;

public final class EventNode extends GroupNode {
    public int eventId = 0;
    public int conferenceId = 0;
    public int moduleId = 0;
    public int slideId = 0;

    public EventNode() {
        this(0);
    }

    public EventNode(int groupId) {
        super(groupId);
    }
    
    private EventNode(int groupId, int eventId) {
        super(groupId);
        this.eventId = eventId;
    }

    private EventNode(int groupId, int eventId, int contentType) {
        this(groupId, eventId);
        this.type = contentType;
    }

    private EventNode(int groupId, int eventId, int contentType, int conferenceId) {
        this(groupId, eventId, contentType);
        this.conferenceId = conferenceId;
    }
    
    public EventNode(int groupId, int eventId, int contentType, int conferenceId, int moduleId) {
        this(groupId, eventId, contentType, conferenceId);
        this.moduleId = moduleId;
    }
    
    /**
     * Fixes the content type at 1, the same value markComplete sets; the priority argument is not
     * stored.
     */
    public EventNode(int groupId, int eventId, int conferenceId, int moduleId, int slideId, byte priority) {
        this(groupId, eventId, 1, conferenceId, moduleId);
        this.moduleId = moduleId;
        this.slideId = slideId;
    }

    @Override
    public final boolean hasChildren() {
        return false;
    }
    
    /**
     * Returns itself for any index, so callers can read getChild(0) without checking whether the
     * node is a leaf or an EventGroup.
     */
    @Override
    public final EventNode getChild(int index) {
        return this;
    }

    @Override
    public final String toString() {
        return String.format(Locale.ENGLISH, "group=%d, event=%d, ctype=%d, conf=%d, module=%d", id, eventId, type, conferenceId, moduleId);
    }

    /**
     * Order is group, event, type, conference, module, matching toString.
     */
    public final int[] toIntArray() {
        return new int[] { id, eventId, type, conferenceId, moduleId };
    }
}
