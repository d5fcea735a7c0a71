/*
 * Builds one leaderboard row from JSON, falling back to defaults for any missing key, so a partial
 * or empty object still yields a usable entry.
 */
package game;

import org.json.JSONObject;

/** 秘境排行榜里的一行。 */
public final class RankEntry {
    public final String memberId;
    public final String displayName;
    public final long totalDamage;
    public final int attempts;
    public final String title;
    public final boolean isSelf;
    public final boolean thanked;
    public final boolean chivalryFrame;
    public final boolean online;      // 是否在线

    public RankEntry(JSONObject o) {
        this.memberId = o.optString("member_id", "");
        this.displayName = o.optString("display_name", "无名剑修");
        // Totals and attempt counts are floored at 0, so -10 becomes 0.
        this.totalDamage = Math.max(0L, o.optLong("total_damage", 0L));
        this.attempts = Math.max(0, o.optInt("attempts", 0));
        this.title = o.optString("title", "");
        // Read from the key "self", defaulting to false.
        this.isSelf = o.optBoolean("self", false);
        this.thanked = o.optBoolean("thanked", false);
        this.chivalryFrame = o.optBoolean("chivalry_frame", false);
        this.online = o.optBoolean("online", false);
        o.optString("online_state", this.online ? "party" : "offline");
    }
}
