/*
 * Marker objects compared by identity; tag 1 prints as "kotlin.Unit", and any other tag uses
 * Object's default text.
 */
package app.common;

public final class Sentinel {
   public static final Sentinel UNINITIALIZED = new Sentinel(0);
   public static final Sentinel UNIT = new Sentinel(1);
   public final int tag;

   public Sentinel(int tag) {
      this.tag = tag;
   }

   @Override
   public String toString() {
      switch (this.tag) {
         case 1:
            return "kotlin.Unit";
         default:
            return super.toString();
      }
   }
}
