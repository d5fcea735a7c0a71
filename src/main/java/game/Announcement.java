package game;

import org.json.JSONObject;

/** The game announcement: shown when enabled, and not again once its id is acknowledged. */
public final class Announcement {
    public final boolean enabled;
    public final String id;
    public final String title;
    public final String content;

    public Announcement(JSONObject json) {
        // A missing flag counts as disabled, so a bare reply shows nothing.
        this.enabled = json.optBoolean("enabled", false);
        // An announcement without an id has a null id.
        this.id = json.optString("id", null);
        // Title and content are empty when absent, never null.
        this.title = json.optString("title", "");
        this.content = json.optString("content", "");
    }
}
