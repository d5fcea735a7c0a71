package game;

/** Entity state read by EntityFilter. */
public final class Timer {
    /**
     * Public and not final, so any holder can change it in place.
     */
    public float remaining;
}
