package game;

public final class Trail {
    /**
     * A field hazard of the story run; plain mutable state with no defaults beyond Java zero values.
     */
    public float height;
    public float x;
    public float y;
    public float width;
    public int kind;
    public boolean hit;
}
