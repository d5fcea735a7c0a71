/*
 * Mutable animation state for one on-screen text popup: position, velocity, size, rotation, fade
 * and timing fields that other code advances, plus a lifetime, tier and highlight flag fixed at
 * creation.
 */
package game;

public final class HudPopup {

    public float velocityX;

    public float velocityY;

    public float age;

    public float alpha;

    public float rotation;

    public float spin;

    public float offsetX;

    public float offsetY;

    public float pulse;

    public float glow;

    public float drift;

    public float fade;

    public float delay;

    public boolean started;

    public boolean finished;

    public int color;

    public float progress;

    public String text;

    public float x;

    public float y;

    public float baseSize;

    public float size;

    public final float lifetime;

    public final int tier;

    public final boolean highlighted;

    public HudPopup(float x, float y, float baseSize, float lifetime, int tier, boolean highlighted) {
        this.text = "";
        this.x = x;
        this.y = y;
        this.baseSize = baseSize;
        // size starts equal to baseSize, so the popup first shows at its base size.
        this.size = baseSize;
        this.lifetime = lifetime;
        // tier is clamped to 0..2; for example 5 becomes 2 and -1 becomes 0.
        this.tier = Math.max(0, Math.min(2, tier));
        this.highlighted = highlighted;
    }
}
