/*
 * Keeps Keyed entries unique by key, with a parallel int table of keys for lookup by id. Inserts
 * go through putAt or addOrGet, which call findById and add only when it throws
 * VerificationException, then mark the table dirty. findById runs rebuildIds first whenever the
 * table is dirty, and subclasses may sort items there, so positions can shift on any lookup.
 */
package com.dallania.model;

import com.dallania.error.VerificationException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class IdentifiedList implements List {
    /**
     * ids[i] holds the key of items.get(i) after a rebuild, and it is stale while dirty is true.
     */
    protected int[] ids = new int[0];
    /**
     * A LinkedList, so get(i) walks the nodes to reach an index.
     */
    protected List<Keyed> items = new LinkedList<>();
    private boolean dirty = false;

    private synchronized void addAtIndex(int index, Keyed data) {
        if (data instanceof Keyed) {
            putAt(data, index);
        }
    }

    /**
     * Drops null entries, entries with key 0 and any key already present. An index past size()
     * makes the insert throw IndexOutOfBoundsException.
     */
    private synchronized void putAt(Keyed data, int index) {
        if (data != null) {
            if (data.getKey() != 0) {
                try {
                    findById(data.getKey());
                } catch (VerificationException e) {
                    this.items.add(index, data);
                    this.dirty = true;
                }
            }
        }
    }

    /**
     * Rebuilds if dirty, then scans linearly. With keys [7, 3], findById(3) matches ids[1] and
     * returns items.get(1). A missing key throws VerificationException, which the insert paths use
     * as their not-present test.
     */
    public final synchronized Keyed findById(int id) throws VerificationException {
        int count;
        if (this.dirty) {
            rebuildIds();
        }
        count = this.ids.length;
        for (int i = 0; i < count; i++) {
            if (this.ids[i] == id) {
                return this.items.get(i);
            }
        }
        throw new VerificationException();
    }

    /**
     * Returns the entry already stored under data's key. A new key is appended and data is
     * returned. Null or key 0 gives null.
     */
    public final synchronized Keyed addOrGet(Keyed data) {
        Keyed stored;
        if (data == null) {
            stored = null;
        } else if (data.getKey() == 0) {
            stored = null;
        } else {
            try {
                stored = findById(data.getKey());
            } catch (VerificationException e) {
                this.items.add(data);
                this.dirty = true;
                stored = data;
            }
        }
        return stored;
    }

    /**
     * Copies each item's key into a new array in list order and clears dirty. Overriders sort
     * items before calling this, so ids follow the sorted order.
     */
    public synchronized void rebuildIds() {
        int[] newIds = new int[this.items.size()];
        int i = 0;
        Iterator<Keyed> it = this.items.iterator();
        while (it.hasNext()) {
            newIds[i] = it.next().getKey();
            i++;
        }
        this.dirty = false;
        this.ids = newIds;
    }

    @Override // java.util.List
    public void add(int id, Object data) {
        addAtIndex(id, (Keyed) data);
    }

    @Override // java.util.List, java.util.Collection
    public boolean add(Object data) {
        return addItem((Keyed) data);
    }

    @Override // java.util.List
    public boolean addAll(int index, Collection list) {
        // Every element goes to the same index, so later ones land ahead of earlier ones: adding
        // [a, b] at 0 leaves b, a.
        Iterator i = list.iterator();
        while (i.hasNext()) {
            putAt((Keyed) i.next(), index);
        }
        return false;
    }

    @Override // java.util.Collection, java.util.List
    public boolean addAll(Collection list) {
        Iterator i = list.iterator();
        while (i.hasNext()) {
            addItem((Keyed) i.next());
        }
        return true;
    }

    public final Keyed getAt(int index) {
        return this.items.get(index);
    }

    /**
     * Also true when an entry with the same key was already stored, because addOrGet then returns
     * that entry.
     */
    public final boolean addItem(Keyed data) {
        return addOrGet(data) != null;
    }

    @Override // java.util.List, java.util.Collection
    public void clear() {
        // An empty key table matches the empty list, so dirty can be cleared here.
        this.items.clear();
        this.ids = new int[0];
        this.dirty = false;
    }

    @Override // java.util.Collection, java.util.List
    public boolean contains(Object data) {
        // Keyed does not override equals, so contains and indexOf compare references, not keys.
        return this.items.contains(data);
    }

    @Override // java.util.List
    public boolean containsAll(Collection list) {
        return this.items.containsAll(list);
    }

    @Override // java.util.List
    public Object get(int index) {
        return getAt(index);
    }

    @Override // java.util.List
    public int indexOf(Object object) {
        return this.items.indexOf(object);
    }

    @Override // java.util.List, java.util.Collection
    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    @Override // java.lang.Iterable
    public Iterator<Keyed> iterator() {
        // An entry may be removed through the iterator, so the ids are rebuilt on the next lookup.
        this.dirty = true;
        return this.items.iterator();
    }

    @Override // java.util.List
    public int lastIndexOf(Object object) {
        return this.items.lastIndexOf(object);
    }

    @Override // java.util.List
    public ListIterator<Keyed> listIterator() {
        // Marked dirty as in iterator(), since changes made through the returned iterator go
        // around this class.
        this.dirty = true;
        return this.items.listIterator();
    }

    @Override // java.util.List
    public ListIterator<Keyed> listIterator(int index) {
        this.dirty = true;
        return this.items.listIterator(index);
    }

    @Override // java.util.List
    public Object remove(int index) {
        return null;
    }

    @Override // java.util.List, java.util.Collection
    public boolean remove(Object object) {
        boolean removed = this.items.remove(object);
        // Set even when nothing was removed, which forces a rebuild on the next lookup.
        this.dirty = true;
        return removed;
    }

    @Override // java.util.List
    public boolean removeAll(Collection list) {
        boolean removed = this.items.removeAll(list);
        this.dirty = true;
        return removed;
    }

    @Override // java.util.List
    public boolean retainAll(Collection list) {
        boolean removed = this.items.retainAll(list);
        this.dirty = true;
        return removed;
    }

    @Override // java.util.List
    public Object set(int index, Object object) {
        return null;
    }

    @Override // java.util.List, java.util.Collection
    public int size() {
        return this.items.size();
    }

    @Override // java.util.List
    public List subList(int fromIndex, int toIndex) {
        return null;
    }

    @Override // java.util.List, java.util.Collection
    public Object[] toArray() {
        return this.items.toArray();
    }

    @Override // java.util.List, java.util.Collection
    public Object[] toArray(Object[] input) {
        return this.items.toArray(input);
    }

}
