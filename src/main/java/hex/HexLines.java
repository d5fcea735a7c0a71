/*
 * Reads one UTF-8 line from an okio Buffer given the index of its '\n', consuming the line ending,
 * and keeps the lowercase hex digits as bytes.
 */
package hex;

import okio.Buffer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.EOFException;

public abstract class HexLines {
    public static final byte[] hexBytes;

    static {
        byte[] bytes = "0123456789abcdef".getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        hexBytes = bytes;
    }

    // Reads up to the newline at newlineIndex, dropping a preceding '\r' as well.
    public static String readUtf8Line(Buffer buffer, long newlineIndex) throws EOFException {
        String readString;
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        if (newlineIndex > 0) {
            long beforeNewline = newlineIndex - 1;
            // For buffer "ab\r\n" with newlineIndex 3, byte 2 is 13, so "ab" is read and two bytes
            // are skipped. With newlineIndex 0, an empty string is read and one byte skipped.
            if (buffer.getByte(beforeNewline) == 13) {
                readString = buffer.readString(beforeNewline, Charsets.UTF_8);
                buffer.skip(2L);
                return readString;
            }
        }
        readString = buffer.readString(newlineIndex, Charsets.UTF_8);
        buffer.skip(1L);
        return readString;
    }
}
