package game;

import android.os.Handler;

import app.license.RaidClient;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One request of RaidClient.postRequest: POSTs the JSON body to baseUrl + url on the executor's
 * thread, builds the reply's model with the factory and hands (success, value, message) to the
 * listener on the main thread. Success is a 2xx reply whose "ok" is not false; a failure passes a
 * null value and a non-null message.
 */
public final class PostRequestTask implements Runnable {
    /** The game server's base URL, set where the request client is created. */
    public static String baseUrl = "";

    public final RaidClient client;
    public final String url;
    public final boolean sync;
    public final JSONObject body;
    public final ModelFactory factory;
    public final RequestCallback listener;

    public PostRequestTask(RaidClient client, String url, boolean sync, JSONObject body, ModelFactory factory, RequestCallback listener) {
        this.client = client;
        this.url = url;
        this.sync = sync;
        this.body = body;
        this.factory = factory;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean success = false;
        Object value = null;
        String message;
        HttpsConnection connection = null;
        try {
            // baseUrl and url are joined as plain text, so any separator must come from one of
            // them.
            connection = HttpsConnection.open(new URL(baseUrl + url));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Sync calls repeat every 0.35 s, so they give up sooner than the other requests.
            connection.setConnectTimeout(sync ? 4000 : 10000);
            connection.setReadTimeout(sync ? 4000 : 15000);
            // UTF-8 matches the charset named in Content-Type.
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            int code = connection.getResponseCode();
            boolean answered = code >= 200 && code < 300;
            // Non-2xx replies are read from the error stream, so the server's message can still be
            // shown.
            String text = answered ? RaidClient.readJsonStream(connection.getInputStream())
                    : RaidClient.readStreamOrEmpty(connection.getErrorStream());
            // An empty body counts as {}. Text that is not JSON throws, which makes the request a
            // failure carrying the parser's message.
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // The server's message wins. Without one, a failed status reads e.g. "HTTP 503".
            message = json.optString("message", answered ? "" : "HTTP " + code);
            // A 2xx reply with "ok": false still fails, but keeps its message.
            if (answered && json.optBoolean("ok", true)) {
                value = factory.create(json);
                success = true;
            }
        } catch (Exception e) {
            // Some exceptions carry no message. toString still gives at least the class name.
            message = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            // Disconnected on every path, success or failure.
            if (connection != null) connection.disconnect();
        }
        // Final copies for the lambda below.
        final boolean ok = success;
        final Object result = value;
        final String text = message;
        // The String form keeps its main-thread Handler in handler, the announcement form in executor.
        Handler main = (Handler) (client.handler instanceof Handler ? client.handler : client.executor);
        // The listener runs exactly once per request, always on the main thread.
        main.post(() -> listener.onResult(ok, result, text));
    }
}
