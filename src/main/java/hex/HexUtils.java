/*
 * Converts a single hex character to its value and finds which segment of a SegmentedByteString
 * holds a byte offset by binary search over its directory.
 */
package hex;

import bytes.SegmentedByteString;
import kotlin.jvm.internal.Intrinsics;

public abstract class HexUtils {
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * ':' follows '9', and 'W' and '7' sit ten below 'a' and 'A'. So 'c' (99) minus 'W' (87) gives
     * 12, and 'C' (67) minus '7' (55) also gives 12.
     */
    public static final int hexDigitToInt(char c) {
        if ('0' <= c && c < ':') {
            return c - '0';
        }
        if ('a' <= c && c < 'g') {
            return c - 'W';
        }
        if ('A' <= c && c < 'G') {
            return c - '7';
        }
        throw new IllegalArgumentException("Unexpected hex digit: " + c);
    }

    // Binary search in the directory for the segment holding pos.
    public static final int segmentForOffset(SegmentedByteString byteString, int pos) {
        Intrinsics.checkNotNullParameter(byteString, "<this>");
        // Searches for pos + 1: an exact match returns that entry, otherwise the first entry above
        // it. With directory ends [3, 7, 10], pos 2 matches 3 and gives segment 0, while pos 3
        // looks for 4 and gives segment 1.
        int target = pos + 1;
        int length = byteString.segments.length;
        int[] directory = byteString.directory;
        Intrinsics.checkNotNullParameter(directory, "<this>");
        int low = 0;
        int high = length - 1;
        while (true) {
            if (low <= high) {
                int mid = (low + high) >>> 1;
                int midValue = directory[mid];
                if (midValue >= target) {
                    if (midValue <= target) {
                        return mid;
                    }
                    high = mid - 1;
                } else {
                    low = mid + 1;
                }
            } else {
                int insertionPoint = -low - 1;
                return insertionPoint < 0 ? ~insertionPoint : insertionPoint;
            }
        }
    }
}
