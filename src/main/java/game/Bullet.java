package game;

/** A story projectile: a sword bolt of the player, or a shot of the boss when enemy is set. */
public final class Bullet {
    /**
     * Position and velocity change in flight. Damage, side and pierce are fixed when the shot is
     * made.
     */
    public float x;
    public float y;
    public float vx;
    public float vy;
    public final float damage;
    public final boolean enemy;
    public final boolean pierce;
    public boolean done;
    public boolean bolt;

    public Bullet(float x, float y, float vx, float vy, float damage, boolean enemy, boolean pierce) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.damage = damage;
        this.enemy = enemy;
        this.pierce = pierce;
    }
}
