/*
 * Parcelable base keeping values in a concurrent map keyed by an int hash, with a dirty flag that
 * putItem sets and setDirty controls.
 */
package com.pelvorix.android.animation;

import android.os.Parcelable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ItemDataList<V> implements Parcelable {

    private final ConcurrentHashMap<Integer, V> items = new ConcurrentHashMap<Integer, V>();
    private AtomicBoolean dirty = new AtomicBoolean(false);

    public ConcurrentHashMap<Integer, V> getItems() {
        return items;
    }

    public void putItem(int hashCode, V value) {
        // putIfAbsent keeps the first value for a key; a repeated key changes nothing but still
        // marks the list dirty.
        items.putIfAbsent(Integer.valueOf(hashCode), value);
        dirty.set(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty.set(dirty);
    }

    public boolean isDirty() {
        return dirty.get();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
