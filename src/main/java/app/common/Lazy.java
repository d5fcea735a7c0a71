/*
 * Holds a value computed on first request and cached afterwards, with the initializer run under a
 * lock so threads share a single result. The value field holds Sentinel.UNINITIALIZED until
 * getValue stores the result, and toString reads it without forcing computation.
 */
package app.common;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class Lazy implements Serializable {
   public Function0 initializer;
   /**
    * Volatile so the unlocked read in getValue sees a value that another thread stored inside the
    * lock.
    */
   public volatile Object value;
   public final Object lock;

   public Lazy(Function0 initializer) {
      this.initializer = initializer;
      this.value = Sentinel.UNINITIALIZED;
      this.lock = this;
   }

   public final Object getValue() {
      Object current = this.value;
      Sentinel uninitialized = Sentinel.UNINITIALIZED;
      if (current != uninitialized) {
         return current;
      }
      Object result;
      synchronized (this.lock) {
         result = this.value;
         // Re-checked under the lock because another thread may have stored the value between the
         // first read and entering the block.
         if (result == uninitialized) {
            Function0 init = this.initializer;
            Intrinsics.checkNotNull(init);
            result = init.invoke();
            this.value = result;
            // Dropped only after the value is stored, so a later call takes the fast path and
            // never needs it.
            this.initializer = null;
         }
      }
      return result;
   }

   // Serializing computes the value first, so only the result is written, never the
   // initializer or the unserializable sentinel.
   private Object writeReplace() {
      this.getValue();
      return this;
   }

   @Override
   public final String toString() {
      // Compares against the sentinel first, so printing never runs the initializer.
      return this.value != Sentinel.UNINITIALIZED ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
   }
}
