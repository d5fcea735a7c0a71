package game;

/** Entity state read by EntityFilter. */
public final class Flag {
    /**
     * Starts false.
     */
    public boolean finished;
}
