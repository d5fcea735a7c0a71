/*
 * Immutable holder of two values of any type, including null, with equality and hashing based on
 * both values.
 */
package app.common;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair implements Serializable {
   public final Object first;
   public final Object second;

   public Pair(Object first, Object second) {
      this.first = first;
      this.second = second;
   }

   @Override
   public final String toString() {
      return "(" + this.first + ", " + this.second + ')';
   }

   @Override
   public final int hashCode() {
      // Null counts as 0, and first is weighted by 31: hashes 2 and 5 give 2*31+5 = 67.
      int result = (this.first == null ? 0 : this.first.hashCode()) * 31;
      return result + (this.second == null ? 0 : this.second.hashCode());
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Pair)) {
         return false;
      } else {
         Pair otherPair = (Pair)other;
         // Intrinsics.areEqual treats two nulls as equal.
         if (!Intrinsics.areEqual(this.first, otherPair.first)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.second, otherPair.second);
         }
      }
   }
}
