/*
 * Tests Lazy and Pair: one computation under two racing threads, serialization of a Lazy not yet
 * used, and Pair equality, hash and text with a null second element.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CommonTest {

   @Test
   public void lazyComputesOnceFromTwoThreads() throws Exception {
      AtomicInteger runs = new AtomicInteger();
      // The 50 ms sleep keeps the first computation running while the other thread asks, so a
      // second run would show in the counter.
      Lazy lazy = new Lazy(() -> {
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
         return "v" + runs.incrementAndGet();
      });
      assertEquals("Lazy value not initialized yet.", lazy.toString());
      Object[] seen = new Object[2];
      Thread a = new Thread(() -> seen[0] = lazy.getValue());
      Thread b = new Thread(() -> seen[1] = lazy.getValue());
      a.start();
      b.start();
      a.join();
      b.join();
      // One run, with "v1" seen by both threads, shows the second caller waited for the first
      // result instead of computing again.
      assertEquals(1, runs.get());
      assertEquals("v1", seen[0]);
      assertEquals("v1", seen[1]);
      assertEquals("v1", lazy.toString());
      // Written before its first use, it carries the value, not the sentinel.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new ObjectOutputStream(bytes).writeObject(new Lazy(() -> "fresh"));
      Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
      assertEquals("fresh", ((Lazy) copy).getValue());
   }

   @Test
   public void pairEqualityHashAndText() {
      Pair pair = new Pair("a", null);
      assertEquals(new Pair("a", null), pair);
      assertNotEquals(new Pair("a", "b"), pair);
      // With a null second element the hash is first.hashCode() * 31 + 0, so "a" (97) gives 3007.
      assertEquals("a".hashCode() * 31, pair.hashCode());
      assertEquals("(a, null)", pair.toString());
   }
}
