package game;

import org.json.JSONObject;

import app.common.IntOptions;

/** 一条战斗动作事件（缺字段给安全默认）。 */
public final class BattleAction {
    public final String memberId;
    public final String displayName;
    public final long attemptId;
    public final int posX;
    public final int posY;
    public final String action;
    public final String skill;
    public final String control;
    public final int skin;
    public final int spirit;
    public final boolean hasTarget;
    public final int targetX;
    public final int targetY;
    public final long damage;
    public final boolean hasHit;
    public final boolean hit;
    public final boolean hasSoul;
    public final int soul;
    public final boolean soulFull;
    public final boolean soulRelight;
    public final boolean finished;

    /**
     * Reads each key with a fallback, so a missing key yields a default instead of an exception.
     * The has* flags record whether a key was actually present, since hit=false or soul=0 alone
     * cannot tell an explicit value from an absent one.
     */
    public BattleAction(JSONObject o) {
        this.memberId = o.optString("member_id", "");
        this.displayName = o.optString("display_name", "无名剑修");
        // Negative ids are raised to 0, so -3 becomes 0.
        this.attemptId = Math.max(0L, o.optLong("attempt_id", 0L));
        this.posX = IntOptions.optClamped(o, "x", 500, 1000, 0);
        this.posY = IntOptions.optClamped(o, "y", 750, 1000, 0);
        this.action = o.optString("action", "move");
        this.skill = o.optString("skill", "");
        this.control = o.optString("control", "");
        this.skin = IntOptions.optClamped(o, "skin", 0, 12, 0);
        // Kept only when 0 to 11; a missing key, -2 or 12 all give -1.
        this.spirit = o.has("spirit") && o.optInt("spirit", -1) >= 0 && o.optInt("spirit", -1) < 12
                ? o.optInt("spirit", -1) : -1;
        // Both tx and ty are needed; targetX and targetY still get values when they are absent, so
        // callers check this flag first.
        this.hasTarget = o.has("tx") && o.has("ty");
        this.targetX = IntOptions.optClamped(o, "tx", 500, 1000, 0);
        this.targetY = IntOptions.optClamped(o, "ty", 300, 1000, 0);
        // Damage is floored at 0, so a reported -50 counts as 0.
        this.damage = Math.max(0L, o.optLong("damage", 0L));
        this.hasHit = o.has("hit");
        // Absent and explicit false both give false here; hasHit separates them.
        this.hit = o.optBoolean("hit", false);
        this.hasSoul = o.has("soul");
        this.soul = IntOptions.optClamped(o, "soul", 0, 3, 0);
        this.soulFull = o.optBoolean("soul_full", false);
        this.soulRelight = o.optBoolean("soul_relight", false);
        this.finished = o.optBoolean("finished", false);
    }
}
