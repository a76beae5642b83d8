/*
 * Holds a set of selected channel indices, with one shared current selection that AccountManager
 * resets to null. select marks the cached channel as selected and records its index only when the
 * cache lookup succeeds; a VerificationException leaves the set unchanged.
 */
package com.dallania.account;

import com.dallania.cache.CacheManager;
import com.dallania.model.Favorite;
import com.dallania.model.Keyed;
import com.dallania.error.VerificationException;

import java.util.Collection;
import java.util.TreeSet;

public final class ChannelSelection extends Keyed {
    public static ChannelSelection current;

    public int userId;
    public boolean changed = false;

    /**
     * A TreeSet keeps the indices sorted and free of duplicates.
     */
    public Collection<Integer> selectedIndices = new TreeSet<>();
    public int level;

    public ChannelSelection(int key) {
        super(key);
    }

    public final synchronized void select(int channelIndex) {
        try {
            Favorite channel = (Favorite) CacheManager.getInstance().getPresentationCache().findById(channelIndex);
            channel.selected = true;
        } catch (VerificationException e) {
            return;
        }
        selectedIndices.add(channelIndex);
    }
}
