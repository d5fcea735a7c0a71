/*
 * Writes three keyed int entries through ParcelSeeker into a Robolectric Parcel and reads them
 * back. It then checks the first int, that containsKey(2) leaves the position on that entry's
 * value, and the prefix and bounds of a fork taken at position 20.
 */
package parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelSeekerTest {

    @Test
    public void writesPatchedEntriesFindsKeysAndForks() {
        Parcel parcel = Parcel.obtain();
        ParcelSeeker writer = new ParcelSeeker(parcel);
        for (int key = 1; key <= 3; key++) {
            writer.beginEntry(key);
            parcel.writeInt(key * 10);
        }
        parcel.setDataPosition(0);
        // Position 0 reads 12, not key 1 or value 10, so the writer fills in its own value there.
        assertEquals(12, parcel.readInt());
        parcel.setDataPosition(0);
        ParcelSeeker reader = new ParcelSeeker(parcel);
        assertTrue(reader.containsKey(2));
        assertEquals(20, parcel.readInt());
        parcel.setDataPosition(20);
        ParcelSeeker child = reader.fork();
        assertEquals("  ", child.prefix);
        assertEquals(20, child.start);
        assertEquals(24, child.end);
        parcel.recycle();
    }
}
