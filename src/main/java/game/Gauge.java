package game;

/** Entity state read by EntityFilter. */
public final class Gauge {
    /**
     * Starts at 0.
     */
    public float life;
}
