package game;

public final class Trail {
    /**
     * Plain mutable trail state with no defaults beyond Java zero values.
     */
    public float life;
    public float headX;
    public float headY;
    public float speed;
    public int segments;
    public boolean looping;
}
