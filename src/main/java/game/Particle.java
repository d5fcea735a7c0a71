package game;

/** A spark of the story screen; strength starts at 1 and fades to 0, which removes it. */
public final class Particle {
    public float x;
    public float y;
    public final float vx;
    public final float vy;
    public final int color;
    /**
     * tickParticles takes 1.6 per second from it, so a spark lasts 0.625 s.
     */
    public float strength = 1.0f;

    public Particle(float x, float y, float vx, float vy, int color) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.color = color;
    }
}
