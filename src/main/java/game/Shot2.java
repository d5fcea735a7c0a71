package game;

public final class Shot2 {
    public float originX;
    public float originY;
    public float remaining;
    public final float range;
    public final float radius;
    public float timer;
    public boolean done;
    public final int tier;
    public boolean flagged;

    public Shot2(float x, float y, float range, int tier) {
        this.originX = x;
        this.originY = y;
        this.range = range;
        // Remaining starts equal to the full range and is consumed from there.
        this.remaining = range;
        this.tier = tier;
        // Tier 1 gives radius 24, tier 2 gives 18, and any other tier gives 20.
        this.radius = tier == 1 ? 24.0f : tier == 2 ? 18.0f : 20.0f;
    }
}
