/*
 * Builds a unit's display state from JSON: member id, name, skin, phase, position and the raw
 * combat_frames array. Skin, x and y are read through IntOptions.optClamped with fixed arguments,
 * and phase defaults to "idle". A missing or non-array combat_frames becomes an empty JSONArray,
 * so combatFrames is never null.
 */
package game;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.IntOptions;

public final class UnitInfo {

    public final String memberId;
    public final String displayName;
    public final int skin;
    public final String phase;
    public final int x;
    public final int y;
    public final JSONArray combatFrames;

    public UnitInfo(JSONObject json) {
        this.memberId = json.optString("member_id", "");
        this.displayName = json.optString("display_name", "无名剑修");
        this.skin = IntOptions.optClamped(json, "skin", 0, 12, 0);
        this.phase = json.optString("phase", "idle");
        int progress = json.optInt("progress", 0);
        Math.max(0, Math.min(1000, progress));
        int hp = json.optInt("hp", 100);
        Math.max(0, Math.min(100, hp));
        this.x = IntOptions.optClamped(json, "x", 500, 1000, 0);
        this.y = IntOptions.optClamped(json, "y", 780, 1000, 0);
        long damage = json.optLong("damage", 0L);
        Math.max(0L, damage);
        JSONArray frames = json.optJSONArray("combat_frames");
        if (frames == null) {
            frames = new JSONArray();
        }
        this.combatFrames = frames;
    }
}
