package game;

/** Receives the outcome of an asynchronous request. */
public interface RequestCallback {
	/**
	 * Called once a request resolves.
	 *
	 * @param success true when the request succeeded
	 * @param value   the parsed response model, or {@code null}
	 * @param message the status message of the request
	 */
	void onResult(boolean success, Object value, String message);
}
