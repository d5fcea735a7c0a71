package game;

import android.content.Context;
import android.content.SharedPreferences;

import app.license.RaidClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named events wait under "pending" until the player's consent lets PendingEventSender hand them
 * to ServerCallTask mode 4. The fields are typed Object and cast on use, as in RaidClient.
 */
public final class AnalyticsContext {
    public final Object context;
    public final Object prefs;
    public final Object executor;
    /**
     * Guards the read, append and write of "pending", so two callers cannot drop each other's
     * event.
     */
    public final Object lock = new Object();
    public boolean scheduled;

    public AnalyticsContext(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("lingxu_analytics", Context.MODE_PRIVATE);
        // One thread, so queued sends run one after another, never at once.
        this.executor = Executors.newSingleThreadExecutor();
    }

    /** Appends one event to the pending list and asks for it to be sent. */
    public void logEvent(String name, JSONObject params) {
        SharedPreferences stored = (SharedPreferences) this.prefs;
        synchronized (this.lock) {
            JSONArray events;
            try {
                // A missing or unreadable list starts over as an empty one.
                events = new JSONArray(stored.getString("pending", ""));
            } catch (JSONException e) {
                events = new JSONArray();
            }
            JSONObject event = new JSONObject();
            RaidClient.putQuietly(event, "event", name);
            RaidClient.putQuietly(event, "params", params);
            // at is the wall-clock time of logging, not of sending.
            RaidClient.putQuietly(event, "at", System.currentTimeMillis());
            events.put(event);
            // apply updates memory at once and writes the file later. The next locked reader
            // therefore sees this list.
            stored.edit().putString("pending", events.toString()).apply();
        }
        ((ExecutorService) this.executor).execute(new PendingEventSender(this, 1));
    }
}
