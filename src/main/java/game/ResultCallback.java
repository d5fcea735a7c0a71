package game;

/** Receives a single-event result: an activation or a trial/purchase claim of the paid mode. */
public interface ResultCallback {
    /**
     * Called once per activation or claim, with the event that holds its outcome.
     */
    void onResult(DispatchEvent event);
}
