package app.license;

/** Key/value storage read by RaidClient's slot methods: pair i sits at slots[2i] and slots[2i+1]. */
public class KeyValueSlots {
    public Object[] slots;
    public int slotCount;

    public KeyValueSlots(Object[] slots, int slotCount) {
        this.slots = slots;
        this.slotCount = slotCount;
    }

    /** Removes pair index, moves the later pairs down one place and returns the removed value. */
    public Object release(int index) {
        Object value = slots[(index << 1) + 1];
        // Moves the (slotCount - index - 1) later pairs, two slots each, one pair toward the
        // front.
        System.arraycopy(slots, (index + 1) << 1, slots, index << 1, (slotCount - index - 1) << 1);
        slotCount--;
        // The last pair is now a duplicate of the one before it. Clearing it drops those
        // references.
        slots[slotCount << 1] = null;
        slots[(slotCount << 1) + 1] = null;
        return value;
    }
}
