/*
 * Holds three caches that are passed on unchanged to a fork, so a forked reader or writer looks
 * things up in the same maps as its parent; subclasses supply key checks and entry starts.
 */
package parcel;

import android.util.ArrayMap;

/**
 * Base of a keyed parcel reader/writer; forks share the three caches.
 */
public abstract class KeyedParcel {

    protected final ArrayMap mReadCache;
    protected final ArrayMap mWriteCache;
    protected final ArrayMap mParcelizerCache;

    protected KeyedParcel(final ArrayMap readCache, final ArrayMap writeCache,
                          final ArrayMap parcelizerCache) {
        this.mReadCache = readCache;
        this.mWriteCache = writeCache;
        this.mParcelizerCache = parcelizerCache;
    }

    protected abstract KeyedParcel fork();

    protected abstract boolean containsKey(int key);

    protected abstract void beginEntry(int key);
}
