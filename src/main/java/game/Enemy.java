package game;

/**
 * A story enemy. Its radius depends only on the tier.
 */
public final class Enemy {
    public float x;
    public float y;
    public float hp;
    public final float maxHp;
    public final float radius;
    public float age;
    public boolean done;
    public final int tier;
    public boolean passedPlayer;

    public Enemy(float x, float y, float maxHp, int tier) {
        this.x = x;
        this.y = y;
        this.maxHp = maxHp;
        // Hp starts equal to the full hp and is consumed from there.
        this.hp = maxHp;
        this.tier = tier;
        // Tier 1 gives radius 24, tier 2 gives 18, and any other tier gives 20.
        this.radius = tier == 1 ? 24.0f : tier == 2 ? 18.0f : 20.0f;
    }
}
