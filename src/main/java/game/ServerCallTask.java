package game;

import android.content.SharedPreferences;

import com.lingxu.yujian.MainActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mode 4 sends the pending analytics events (owner an AnalyticsContext, payload the stored list)
 * to the server's "analytics" endpoint; mode 5 is the "知道了" of an announcement (owner the
 * MainActivity, payload the Announcement) and saves its id, so it is not shown again.
 */
public final class ServerCallTask implements Runnable {
    public final Object owner;
    public final Object payload;
    public final int mode;

    /**
     * The types owner and payload must have depend on mode; every mode other than 4 takes the
     * announcement branch.
     */
    public ServerCallTask(Object owner, Object payload, int mode) {
        this.owner = owner;
        this.payload = payload;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 4: {
                AnalyticsContext context = (AnalyticsContext) owner;
                SharedPreferences stored = (SharedPreferences) context.prefs;
                // Stays 0 unless the server answers 2xx, and 0 leaves the stored list untouched.
                int sent = 0;
                HttpsConnection connection = null;
                try {
                    JSONArray events = new JSONArray((String) payload);
                    connection = HttpsConnection.open(new URL(PostRequestTask.baseUrl + "analytics"));
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.getOutputStream().write(new JSONObject().put("events", events).toString().getBytes(StandardCharsets.UTF_8));
                    // Any 2xx code counts the whole batch as sent, e.g. 204 / 100 == 2.
                    if (connection.getResponseCode() / 100 == 2) sent = events.length();
                } catch (Exception e) {
                    // A failed send keeps the events pending for the next one.
                } finally {
                    if (connection != null) connection.disconnect();
                }
                JSONArray rest = new JSONArray();
                synchronized (context.lock) {
                    // Only the events sent leave the list; those logged meanwhile stay pending.
                    try {
                        JSONArray now = new JSONArray(stored.getString("pending", "[]"));
                        // Drops the first sent entries, counting on the stored list still starting
                        // with the batch sent; 3 sent of 5 stored keeps the last 2.
                        for (int i = sent; i < now.length(); i++) rest.put(now.get(i));
                    } catch (Exception e) {
                        // An unreadable stored list is left as it is.
                        sent = 0;
                    }
                    if (sent > 0) {
                        if (rest.length() == 0) stored.edit().remove("pending").apply();
                        else stored.edit().putString("pending", rest.toString()).apply();
                    }
                    context.scheduled = false;
                }
                // Leftovers go straight to another run only after a successful send; after a
                // failure nothing is retried here.
                if (sent > 0 && rest.length() > 0) new PendingEventSender(context, 1).run();
                return;
            }
            default: {
                MainActivity activity = (MainActivity) owner;
                Announcement notice = (Announcement) payload;
                // With a null id nothing is stored.
                if (notice.id != null) {
                    ((SharedPreferences) activity.noticeStore.prefs).edit().putString("acknowledged_id", notice.id).apply();
                }
            }
        }
    }
}
