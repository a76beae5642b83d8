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

/**
 * Process-wide holder of the list caches plus a key/value attribute store reached through set().
 */
public final class CacheManager implements AttributeSink {
    private static CacheManager instance = null;

    public SettingList listCache;
    public RecordingList sessionCache;
    public FrameList slideCache;
    public ProfileList eventCache;
    public GroupList fileCache;
    public ProgramList accountCache;
    public ChannelList bookmarkCache;
    public ScreenList noteCache;
    public RangeList mConfigCache;

    public AttributeStore attributes;

    /**
     * Creates the shared instance on first use; synchronized so two threads calling at once cannot
     * create two instances.
     */
    public static synchronized CacheManager getInstance() {
        if (instance == null)
            instance = new CacheManager();
        return instance;
    }

    public CacheManager() {
        listCache = new SettingList();
        sessionCache = new RecordingList();
        slideCache = new FrameList();
        eventCache = new ProfileList();
        accountCache = new ProgramList();
        fileCache = new GroupList();
        bookmarkCache = new ChannelList();
        noteCache = new ScreenList();
        attributes = new AttributeStore();
    }

    /**
     * clearCaches leaves listCache alone, so only this method also empties it.
     */
    public final synchronized void clearAll() {
        listCache.clear();
        clearCaches();
    }

    @Override
    public final void set(String key, Object value) {
        attributes.set(key, value);
    }

    /**
     * Empties every list except listCache. Synchronized like resetAll, so the lists are not emptied
     * while their ids are being rebuilt.
     */
    public final synchronized void clearCaches() {
        sessionCache.clear();
        slideCache.clear();
        eventCache.clear();
        accountCache.clear();
        fileCache.clear();
        bookmarkCache.clear();
        noteCache.clear();
    }

    public final synchronized ProgramList getAccountCache() {
        return accountCache;
    }

    /**
     * Calls rebuildIds on the same eight lists the constructor creates, listCache included.
     */
    public final synchronized void resetAll() {
        listCache.rebuildIds();
        sessionCache.rebuildIds();
        slideCache.rebuildIds();
        eventCache.rebuildIds();
        accountCache.rebuildIds();
        fileCache.rebuildIds();
        bookmarkCache.rebuildIds();
        noteCache.rebuildIds();
    }
}
