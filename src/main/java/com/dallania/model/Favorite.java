package com.dallania.model;

import com.dallania.cache.CacheManager;
import com.dallania.error.VerificationException;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Date;

/**
 * Holds the channel, category and program weakly. A favorite never keeps them alive, and each one
 * is looked up once, when its id is set.
 */
public final class Favorite extends Keyed {
    public String title;
    public String disclosure;
    public URI url;
    public int eventId;
    public Date publishDate;
    public String identifier;
    public boolean selected = false;
    protected int channelId;
    protected int categoryId;
    protected int programId;
    private WeakReference<Channel> channelRef;
    private WeakReference<Category> categoryRef;
    private WeakReference<Program> programRef;

    public Favorite(int key) {
        super(key);
    }

    /**
     * Null when no channel id was set or when the Channel has since been collected. The id is
     * kept, but it is not looked up again.
     */
    public final Channel getChannel() {
        return (channelId > 0 && channelRef != null) ? channelRef.get() : null;
    }

    /**
     * An id of 0 is ignored and keeps the earlier link. If the lookup throws, the id is still
     * stored and the reference is cleared.
     */
    public final void setChannelId(int id) {
        if (id == 0) {
            return;
        }
        channelId = id;
        try {
            Channel channel = (Channel) CacheManager.getInstance().authorCache.findById(id);
            channelRef = new WeakReference<>(channel);
        } catch (VerificationException e) {
            channelRef = null;
        }
    }

    /**
     * Same rules as setChannelId, but the lookup goes through sessionCache.
     */
    public final void setCategoryId(int id) {
        if (id == 0) {
            return;
        }
        categoryId = id;
        try {
            Category category = (Category) CacheManager.getInstance().sessionCache.findById(categoryId);
            categoryRef = new WeakReference<>(category);
        } catch (VerificationException e) {
            categoryRef = null;
        }
    }

    /**
     * Same rules as setChannelId, but the lookup goes through topicCache.
     */
    public final void setProgramId(int id) {
        if (id == 0) {
            return;
        }
        this.programId = id;
        try {
            Program program = (Program) CacheManager.getInstance().topicCache.findById(this.programId);
            this.programRef = new WeakReference<>(program);
        } catch (VerificationException e) {
            this.programRef = null;
        }
    }

}
