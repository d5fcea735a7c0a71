/*
 * One projectile with a mutable position, velocity, scale and life, and a maxScale fixed at
 * creation.
 */
package game;

public final class Shot {

    public float x;

    public float y;

    public float vx;

    public float vy;

    public final float level;

    public final int kind;

    public final boolean charged;

    public final float maxScale;

    public float scale;

    public float life;

    public Shot(float x, float y, float vx, float vy, float level, int kind, boolean charged) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.level = level;
        this.kind = kind;
        this.charged = charged;
        // Uncharged shots scale with level; for example level 5 gives 0.65 + 0.40 = 1.05. Charged
        // shots always use 1.75, and scale starts at that maximum.
        float levelScale = 0.65f + (level * 0.08f);
        this.maxScale = charged ? 1.75f : levelScale;
        this.scale = this.maxScale;
    }
}
