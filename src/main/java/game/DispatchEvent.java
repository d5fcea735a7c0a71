package game;

/** The outcome of an activation, trial or purchase request; message is never null. */
public final class DispatchEvent {
    public final boolean success;
    public final String message;
    public final String token;

    public DispatchEvent(boolean success, String message, String token) {
        this.success = success;
        this.message = message == null ? "" : message;
        // token is never null either. An absent token becomes empty.
        this.token = token == null ? "" : token;
    }
}
