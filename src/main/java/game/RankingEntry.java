/*
 * Builds one leaderboard row from JSON. total_damage falls back to the damage key, and average
 * damage falls back to the total. Both damage values are clamped to be non-negative, and attempts
 * is at least 1.
 */
package game;

import org.json.JSONObject;

public final class RankingEntry {
    public final int attempts;
    public final long averageDamage;
    public final boolean self;
    public final String maskedId;
    public final String displayName;
    public final long totalDamage;

    public RankingEntry(JSONObject json) {
        displayName = json.optString("display_name", "剑友");
        maskedId = json.optString("masked_id", "****-****-****-****");
        totalDamage = Math.max(0, json.optLong("total_damage", json.optLong("damage", 0)));
        averageDamage = Math.max(0, json.optLong("average_damage", totalDamage));
        attempts = Math.max(1, json.optInt("attempts", 1));
        self = json.optBoolean("self", false);
    }
}
