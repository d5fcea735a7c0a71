/*
 * Holds six float values that decay() lowers together by one step, never below zero; a negative
 * step is treated as zero.
 */
package game;

public final class DecayBuffer {

    public final float[] values = new float[Math.max(1, 6)];

    public float elapsed;

    public final void decay(float amount) {
        float step = Math.max(0.0f, amount);
        for (int i = 0; i < this.values.length; i++) {
            float[] values = this.values;
            values[i] = Math.max(0.0f, values[i] - step);
        }
    }
}
