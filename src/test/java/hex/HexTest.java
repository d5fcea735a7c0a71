/*
 * Checks three hex helpers: parsing one hex digit in either letter case, reading UTF-8 lines that
 * end in LF or CRLF from an okio Buffer, and finding which segment of a SegmentedByteString holds
 * a byte offset.
 */
package hex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import bytes.SegmentedByteString;
import okio.Buffer;

public class HexTest {

   @Test
   public void hexDigitsInBothCases() {
      assertEquals(7, HexUtils.hexDigitToInt('7'));
      assertEquals(10, HexUtils.hexDigitToInt('a'));
      assertEquals(15, HexUtils.hexDigitToInt('F'));
      assertThrows(IllegalArgumentException.class, () -> HexUtils.hexDigitToInt('g'));
   }

   @Test
   public void readsLinesWithEitherEnding() throws Exception {
      Buffer buffer = new Buffer().writeUtf8("ab\r\ncd\n");
      // The first newline is at index 3, yet "ab" comes back, so the preceding \r is dropped and
      // the consumed bytes run through the newline.
      assertEquals("ab", HexLines.readUtf8Line(buffer, buffer.indexOf((byte) '\n')));
      assertEquals("cd", HexLines.readUtf8Line(buffer, buffer.indexOf((byte) '\n')));
      assertEquals(0, buffer.size());
   }

   @Test
   public void findsTheSegmentOfAnOffset() {
      // Only the directory matters here: offsets below 4 fall in segment 0, and 4 through 8 fall
      // in segment 1.
      SegmentedByteString bytes = new SegmentedByteString(new byte[2][], new int[] {4, 9});
      assertEquals(0, HexUtils.segmentForOffset(bytes, 0));
      assertEquals(0, HexUtils.segmentForOffset(bytes, 3));
      assertEquals(1, HexUtils.segmentForOffset(bytes, 4));
      assertEquals(1, HexUtils.segmentForOffset(bytes, 8));
   }
}
