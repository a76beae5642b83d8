/*
 * A group node holding an ordered list of EventNode children whose type is that of its first
 * child, or 0 when empty.
 */
package com.dallania.config;

import java.util.ArrayList;

public final class EventGroup extends GroupNode {
    public ArrayList<EventNode> children = new ArrayList<EventNode>();

    public EventGroup(int id) {
        super(id);
    }
    
    /**
     * Reports children even when the list is empty, so getChild can still throw
     * IndexOutOfBoundsException.
     */
    @Override
    public final boolean hasChildren() {
        return true;
    }
    
    @Override
    public final EventNode getChild(int index) {
        return this.children.get(index);
    }
    
    @Override
    public final int getType() {
        if(this.children.size() == 0) {
            return 0;
        } else {
            return this.children.get(0).getType();
        }
    }
}
