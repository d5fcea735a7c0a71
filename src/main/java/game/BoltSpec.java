/*
 * Holds the values of one flying sword for drawing. drawSwordBolt reads x, y, vx, vy, width and
 * bladeColor and draws a 22-unit line that trails back from (x, y) against the velocity.
 */
package game;

/** What drawSwordBolt needs to draw one flying sword: position, velocity, width and colours. */
public final class BoltSpec {
    public final float x;
    public final float y;
    public final float vx;
    public final float vy;
    public final float width;
    public final float spin;
    public final boolean charged;
    public final int bladeColor;
    public final int glowColor;

    public BoltSpec(float x, float y, float vx, float vy, float width, float spin, boolean charged, int bladeColor, int glowColor) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.width = width;
        this.spin = spin;
        this.charged = charged;
        this.bladeColor = bladeColor;
        this.glowColor = glowColor;
    }
}
