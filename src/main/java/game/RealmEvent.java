/*
 * Parses one realm event shown on the map: realm and boss identity, map coordinates, and a
 * limited-event time window. The start and end times arrive in seconds and are stored in
 * milliseconds; negative values are floored to 0, which also stands for unset.
 */
package game;

import app.common.IntOptions;
import org.json.JSONObject;

public final class RealmEvent {

    public final String realmId;

    public final String regionName;

    public final String bossName;

    public final int bossId;

    public final int mapX;

    public final int mapY;

    public final boolean limitedEvent;

    public final long eventEndsAt;

    public final long eventStartsAt;

    public final boolean eventPreview;

    public RealmEvent(JSONObject json) {
        this.realmId = json.optString("realm_id", "");
        this.regionName = json.optString("region_name", "秘境遗址");
        this.bossName = json.optString("boss_name", "秘境妖王");
        this.bossId = IntOptions.optClamped(json, "boss_id", 0, 6, 0);
        Math.max(1, Math.min(6, json.optInt("boss_stage", 1)));
        Math.max(1L, json.optLong("boss_max_hp", 1L));
        // Map coordinates default to 50 and are not clamped.
        this.mapX = json.optInt("map_x", 50);
        this.mapY = json.optInt("map_y", 50);
        this.limitedEvent = json.optBoolean("limited_event", false);
        this.eventEndsAt = Math.max(0L, json.optLong("event_ends_at", 0L)) * 1000;
        this.eventStartsAt = Math.max(0L, json.optLong("event_starts_at", 0L)) * 1000;
        json.optBoolean("event_active", !json.optBoolean("event_preview", false));
        this.eventPreview = json.optBoolean("event_preview", false);
    }
}
