package bytes;

/**
 * Bytes kept in segments; directory holds each segment's cumulative end offset.
 */
public final class SegmentedByteString {
    public final byte[][] segments;
    public final int[] directory;

    /**
     * Both arrays are stored as passed, not copied.
     */
    public SegmentedByteString(byte[][] segments, int[] directory) {
        this.segments = segments;
        this.directory = directory;
    }
}
