package game;

public final class Ripple {
    public float x;
    public final float y;
    public final int kind;
    public float age;
    public boolean collected;

    /**
     * Age starts at 0 and collected at false until set by the owner.
     */
    public Ripple(float x, float y, int kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
    }
}
