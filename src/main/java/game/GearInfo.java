/*
 * Builds a gear trade entry from JSON. A missing nested profile becomes an empty object, so
 * PlayerProfile never receives null. The gear name falls back to a fixed text, trade_count goes
 * through IntOptions.optClamped, and a negative next_cost becomes 0.
 */
package game;

import org.json.JSONObject;

import app.common.IntOptions;

public final class GearInfo {

    public final PlayerProfile profile;
    public final String gearName;
    public final int tradeCount;
    public final int nextCost;

    public GearInfo(JSONObject json) {
        JSONObject profileJson = json.optJSONObject("profile");
        if (profileJson == null) {
            profileJson = new JSONObject();
        }
        this.profile = new PlayerProfile(profileJson);
        json.optString("gear_key", "");
        this.gearName = json.optString("gear_name", "神秘灵装");
        Math.max(0, json.optInt("cost", 0));
        this.tradeCount = IntOptions.optClamped(json, "trade_count", 0, 2, 0);
        this.nextCost = Math.max(0, json.optInt("next_cost", 0));
    }
}
