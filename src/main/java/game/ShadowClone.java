/*
 * Parses one recorded shadow clone of a party member: identity, recording id, a clamped damage
 * budget and skin, the recorded action list, and the spirit beast index found in those actions.
 */
package game;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.IntOptions;

public final class ShadowClone {

    public final String memberId;

    public final String displayName;

    public final long recordingId;

    public final int damageBudget;

    public final boolean fallback;

    public final int skin;

    public final JSONArray actions;

    public final int spiritIndex;

    public ShadowClone(JSONObject json) {
        this.memberId = json.optString("member_id", "");
        this.displayName = json.optString("display_name", "无名剑修");
        this.recordingId = Math.max(0L, json.optLong("recording_id", 0L));
        this.damageBudget = IntOptions.optClamped(json, "damage_budget", 0, 20000, 0);
        this.fallback = json.optBoolean("fallback", false);
        this.skin = IntOptions.optClamped(json, "skin", 0, 12, 0);
        // actions is never null; a missing array becomes an empty one, so the scan below needs no
        // check.
        this.actions = json.optJSONArray("actions") == null ? new JSONArray() : json.optJSONArray("actions");
        // The last spirit beast referenced by the recorded actions, or -1 if none is valid.
        int spirit = -1;
        for (int i = 0; i < this.actions.length(); i++) {
            JSONObject action = this.actions.optJSONObject(i);
            if (action != null) {
                // Later actions overwrite earlier ones, and within one action a beast_ skill name
                // wins over the spirit field; for example spirit 2 with skill beast_5 gives 5.
                if (action.has("spirit")) {
                    spirit = action.optInt("spirit", -1);
                }
                String skill = action.optString("skill", "");
                if (skill.startsWith("beast_")) {
                    try {
                        // The text after the six-character beast_ prefix must parse as an integer;
                        // if it does not, the exception is swallowed and the previous value is
                        // kept.
                        spirit = Integer.parseInt(skill.substring(6));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Out-of-range values, such as 12 or -3, become -1.
        this.spiritIndex = (spirit < 0 || spirit >= 12) ? -1 : spirit;
    }
}
