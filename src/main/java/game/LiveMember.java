/*
 * Reads one teammate entry of a sync reply into final fields, with a default for every missing
 * key. Position and target go through optClamped so each lands in 0..1000, and the counters are
 * floored at 0, so even a sparse or malformed entry gives a member that can be drawn.
 */
package game;

import org.json.JSONObject;

import app.common.IntOptions;

/**
 * One teammate's synced state from a raid-attempt sync reply, on the 0..1000 scale.
 */
public final class LiveMember {
    public final String memberId;
    public final String displayName;
    public final long sequence;
    public final int x;
    public final int y;
    public final String styleKey;
    public final String stateLabel;
    public final int level;
    public final int combo;
    public final int targetX;
    public final int targetY;
    public final boolean attacking;
    public final int damage;
    public final boolean downed;
    public final boolean reviving;
    public final boolean shielded;

    public LiveMember(JSONObject json) {
        this.memberId = json.optString("member_id", "");
        this.displayName = json.optString("display_name", "无名剑修");
        this.sequence = Math.max(0L, json.optLong("seq", 0L));
        // optClamped takes max before min: an x of 1200 becomes 1000, -5 becomes 0, and an absent
        // or non-numeric x gives 500.
        this.x = IntOptions.optClamped(json, "x", 500, 1000, 0);
        this.y = IntOptions.optClamped(json, "y", 750, 1000, 0);
        this.styleKey = json.optString("style", "");
        this.stateLabel = json.optString("state", "");
        this.level = Math.max(0, json.optInt("level", 0));
        this.combo = Math.max(0, json.optInt("combo", 0));
        this.targetX = IntOptions.optClamped(json, "tx", 500, 1000, 0);
        // The default target (y 300) sits above the default position (y 750) on the same scale.
        this.targetY = IntOptions.optClamped(json, "ty", 300, 1000, 0);
        this.attacking = json.optBoolean("attacking", false);
        this.damage = Math.max(0, json.optInt("damage", 0));
        this.downed = json.optBoolean("downed", false);
        this.reviving = json.optBoolean("reviving", false);
        this.shielded = json.optBoolean("shielded", false);
    }
}
