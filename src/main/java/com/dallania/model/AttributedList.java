package com.dallania.model;

import com.dallania.cache.AttributeSink;
import com.dallania.cache.AttributeStore;

import java.util.ArrayList;
import java.util.List;

public class AttributedList<T> implements AttributeSink {
    public String name;
    protected List<T> items = new ArrayList<>();
    private AttributeStore attributes = new AttributeStore();

    public AttributedList() {
    }

    public final T get(int i) {
        return items.get(i);
    }

    /**
     * Returns null both when no attribute was ever set, so values does not exist yet, and when
     * the key is absent.
     */
    public final Object getAttribute(String key) {
        AttributeStore store = attributes;
        if (store.values == null) {
            return null;
        }
        return store.values.get(key);
    }

    /**
     * Clears items only; attributes set earlier are kept.
     */
    public void clear() {
        items.clear();
    }

    public void add(T value) {
        items.add(value);
    }

    @Override
    public final void set(String key, Object data) {
        attributes.set(key, data);
    }

    public final int size() {
        return items.size();
    }

}
