package game;

public final class Ripple {
    public float radius;
    public final float maxRadius;
    public final int ttl;
    public float growth;
    public boolean expired;

    /**
     * Growth starts at 0 and expired at false until set by the owner.
     */
    public Ripple(float startRadius, float maxRadius, int ttl) {
        this.radius = startRadius;
        this.maxRadius = maxRadius;
        this.ttl = ttl;
    }
}
