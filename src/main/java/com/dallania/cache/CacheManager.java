/*
 * Keeps one shared set of model lists plus a key-value attribute store, all created in the
 * constructor. Clearing and id rebuilding run under the instance lock, so they cannot interleave
 * with each other or with getPresentationCache. set passes straight to the attribute store without
 * taking that lock.
 */
package com.dallania.cache;

import com.dallania.model.ChannelList;
import com.dallania.model.FrameList;
import com.dallania.model.GroupList;
import com.dallania.model.ProfileList;
import com.dallania.model.ProgramList;
import com.dallania.model.RangeList;
import com.dallania.model.RecordingList;
import com.dallania.model.ScreenList;
import com.dallania.model.SettingList;

public final class CacheManager implements AttributeSink {
    private static CacheManager instance = null;

    public SettingList groupCache;
    public RecordingList eventCache;
    public FrameList contentTypeCache;
    public ProfileList moduleCache;
    public GroupList authorCache;
    public ProgramList presentationCache;
    public ChannelList topicCache;
    public ScreenList sessionCache;
    public RangeList indexedSlides;

    public AttributeStore attributes;

    /**
     * Creates the shared instance lazily under the class lock, so concurrent first calls get the
     * same object; the public constructor can still make separate instances.
     */
    public static synchronized CacheManager getInstance() {
        if (instance == null)
            instance = new CacheManager();
        return instance;
    }

    public CacheManager() {
        groupCache = new SettingList();
        eventCache = new RecordingList();
        contentTypeCache = new FrameList();
        moduleCache = new ProfileList();
        presentationCache = new ProgramList();
        authorCache = new GroupList();
        topicCache = new ChannelList();
        sessionCache = new ScreenList();
        // The store's own map is made only when set is first called.
        attributes = new AttributeStore();
    }

    /**
     * clearCaches leaves groupCache alone, so only this method also empties it.
     */
    public final synchronized void clearAll() {
        groupCache.clear();
        // clearCaches is synchronized on the same object, and Java monitors are reentrant, so
        // calling it while this method holds the lock does not block.
        clearCaches();
    }

    @Override
    public final void set(String key, Object value) {
        // Goes to the attribute store's HashMap, so setting an existing key replaces its earlier
        // value.
        attributes.set(key, value);
    }

    /**
     * Empties every list except groupCache. Synchronized like resetAll, so the lists are not emptied
     * while their ids are being rebuilt.
     */
    public final synchronized void clearCaches() {
        eventCache.clear();
        contentTypeCache.clear();
        moduleCache.clear();
        presentationCache.clear();
        authorCache.clear();
        topicCache.clear();
        sessionCache.clear();
    }

    /**
     * Returns the live list itself, so callers see later clears and id rebuilds on it.
     */
    public final synchronized ProgramList getPresentationCache() {
        return presentationCache;
    }

    /**
     * Calls rebuildIds on the same eight lists the constructor creates, groupCache included.
     */
    public final synchronized void resetAll() {
        groupCache.rebuildIds();
        eventCache.rebuildIds();
        contentTypeCache.rebuildIds();
        moduleCache.rebuildIds();
        presentationCache.rebuildIds();
        authorCache.rebuildIds();
        topicCache.rebuildIds();
        sessionCache.rebuildIds();
    }
}
