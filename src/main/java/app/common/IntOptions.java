package app.common;

import java.util.Random;

import android.graphics.Paint;
import android.graphics.Path;
import org.json.JSONObject;

/**
 * Small number and drawing helpers shared by the models and the story view.
 */
public final class IntOptions {

   // Reads key as an int (def when absent or not a number) and clamps it to min..max.
   public static int optClamped(JSONObject json, String key, int def, int max, int min) {
      // Max comes before min in the parameters. If min exceeds max, min wins: min 5 with max 3
      // gives 5.
      return Math.max(min, Math.min(max, json.optInt(key, def)));
   }

   public static float mapRange(float x, float scale, float range, float offset) {
      // The multiply happens before the divide: mapRange(50, 466, 1000, 0) gives 23.3.
      return x * scale / range + offset;
   }

   // A random value of the given span above base.
   public static float randomRange(Random random, float span, float base) {
      return random.nextFloat() * span + base;
   }

   public static float scaleLinear(int n, float step, float base, float factor) {
      // Base and steps are summed before the factor: n 2, step 0.5, base 1, factor 10 gives 20.
      return (base + n * step) * factor;
   }

   public static float cycleStep(int i, int n, int step, int base) {
      // n must not be 0, since int % 0 throws. A negative i gives a negative remainder and so a
      // value below base.
      return base + (i % n) * step;
   }

   public static float addWave(float s, float amp, float dt, float value) {
      return value + s * amp * dt;
   }

   public static float splitAt(float length, int i, float parts, float start) {
      // length 100, i 1, parts 4, start 10 gives 35.
      return start + length * i / parts;
   }

   public static Path startPath(Paint paint, int color, int x, int y) {
      paint.setColor(color);
      Path path = new Path();
      path.moveTo(x, y);
      return path;
   }

   public static void finishPath(Path path, float x1, float y1, float x2, float y2) {
      path.lineTo(x1, y1);
      path.lineTo(x2, y2);
      path.close();
   }

   public static void applyStroke(int color, int alpha, Paint paint, float width) {
      // The colour's own alpha is replaced. alpha is expected in 0..255.
      paint.setColor((color & 0xFFFFFF) | (alpha << 24));
      paint.setStrokeWidth(width);
   }
}
