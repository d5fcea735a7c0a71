/*
 * Walks and writes keyed entries in an android.os.Parcel, where each entry starts with an int size
 * and an int key. Writers call beginEntry for each key, and each call back-fills the previous
 * entry's size now that its end is known. Readers call containsKey with keys in ascending
 * decimal-text order, because the scan only moves forward from position toward end. fork creates a
 * nested seeker over the current entry that shares this seeker's caches.
 */
package parcel;

import android.os.Parcel;
import android.util.ArrayMap;
import android.util.SparseIntArray;

import data.TextUtil;

public final class ParcelSeeker extends KeyedParcel {

    public final Parcel parcel;
    public final int start;
    public final int end;
    public final String prefix;
    /**
     * Maps each begun key to the offset of its size slot, so beginEntry can go back and patch that
     * size.
     */
    public final SparseIntArray positions = new SparseIntArray();
    public int lastKey = -1;
    public int position;
    /**
     * Stays -1 until the first header is read. The text "-1" sorts before any non-negative key's
     * digits, so the first containsKey call always reads.
     */
    public int nextKey = -1;

    public ParcelSeeker(final Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new ArrayMap(), new ArrayMap(), new ArrayMap());
    }

    public ParcelSeeker(final Parcel parcel, final int start, final int end, final String prefix,
                        final ArrayMap readCache, final ArrayMap writeCache,
                        final ArrayMap parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }

    @Override
    public final ParcelSeeker fork() {
        // The child starts at the parcel's current data position and ends where this seeker's scan
        // stopped, just after the entry found. Before any scan it takes this seeker's end, and its
        // prefix gains two spaces per nesting level.
        return new ParcelSeeker(this.parcel, this.parcel.dataPosition(), this.position == this.start ? this.end : this.position,
                TextUtil.concat(new StringBuilder(), this.prefix, "  "), mReadCache, mWriteCache, mParcelizerCache);
    }

    @Override
    public final boolean containsKey(int key) {
        while (position < end) {
            if (nextKey == key) {
                return true;
            }
            // keys are ordered by their decimal text, not by numeric value
            if (String.valueOf(nextKey).compareTo(String.valueOf(key)) > 0) {
                return false;
            }
            parcel.setDataPosition(position);
            int size = parcel.readInt();
            nextKey = parcel.readInt();
            // The size includes the 8-byte header, so position lands on the next entry's size
            // slot.
            position += size;
        }
        return nextKey == key;
    }

    @Override
    public final void beginEntry(int key) {
        if (lastKey >= 0) {
            int p0 = positions.get(lastKey);
            int p1 = parcel.dataPosition();
            parcel.setDataPosition(p0);
            // The size is measured from the start of the size slot, so it covers the header and
            // body. Returning to p1 lets the new header follow the previous body.
            parcel.writeInt(p1 - p0);
            parcel.setDataPosition(p1);
        }
        lastKey = key;
        positions.put(key, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(key);
    }
}
