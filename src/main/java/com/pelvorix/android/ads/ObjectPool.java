package com.pelvorix.android.ads;

/**
 * A fixed-size slot array of reusable objects; acquire and release both lock the array. acquire
 * takes the first filled slot and clears it, returning null when every slot is empty. release puts
 * the object in the first empty slot and drops it when all slots are full. Callers therefore
 * create a new object whenever acquire returns null.
 */
class ObjectPool<T> {

    protected Object[] items;

    public ObjectPool(int poolSize) {
        items = new Object[poolSize];
    }

    /**
     * For slots [null, A, B], this returns A and leaves [null, null, B].
     */
    public T acquire() {
        T t = null;
        try {
            synchronized (items) {
                int size = items.length;
                for (int i = 0; i < size; i++) {
                    if (items[i] == null) {
                        continue;
                    }

                    t = (T) items[i];
                    items[i] = null;
                    break;
                }
            }
        } catch (Exception e) {

        }
        return t;
    }

    public void release(T o) {
        try {
            synchronized (items) {
                int size = items.length;
                for (int i = 0; i < size; i++) {
                    if (items[i] == null) {
                        items[i] = o;
                        break;
                    }
                }
            }
        } catch (Exception e) {

        }
    }
}
