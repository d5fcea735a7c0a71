package game;

/** Entity state read by EntityFilter. */
public final class Position {
    /**
     * All start at 0.
     */
    public float life;
    public float x;
    public float y;
}
