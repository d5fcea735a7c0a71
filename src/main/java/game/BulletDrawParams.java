package game;

/** Entity state read by EntityFilter. */
public final class BulletDrawParams {
    /**
     * Both flags start false.
     */
    public boolean removed;
    public boolean expired;
}
