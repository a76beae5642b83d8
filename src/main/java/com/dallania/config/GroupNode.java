/*
 * Abstract serializable base for numbered nodes whose type starts at 0 and becomes 1 through
 * markComplete, with subclasses supplying child access.
 */
package com.dallania.config;

import java.io.Serializable;

public abstract class GroupNode implements Serializable {
    protected int id = 0;
    protected int type = 0;

    public GroupNode(int identifier) {
        this.id = identifier;
    }

    public final void markComplete() {
        // Final, so subclasses cannot skip this; nothing here sets type back to 0.
        this.type = 1;
    }

    public final int getId() {
        return this.id;
    }

    public int getType() {
        return this.type;
    }

    public abstract boolean hasChildren();
    public abstract EventNode getChild(int i);
}
