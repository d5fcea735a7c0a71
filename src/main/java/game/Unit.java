/*
 * Holds the live state of one combatant built from a ShadowClone record. Identity fields are
 * copied once and kept final, while position, health, timers and status values stay public and
 * mutable for other code to update. The constructor also scans the record's action list for a soul
 * entry and places the unit according to its slot index.
 */
package game;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Unit {
    public final String name;
    public final String iconPath;
    public final long spawnTime;
    public final int unitId;
    public final boolean ally;
    public final long birthTime;
    public final JSONArray skills;
    public int skillId;
    public int rank;
    public int tier;
    public float posX;
    public float posY;
    public float scale;
    public float alpha;
    public float hp;
    public float maxHp;
    public float mana;
    public float attackPower;
    public float defense;
    public float critChance;
    public float moveSpeed;
    public float knockback;
    public float spawnX;
    public float spawnY;
    public float targetX;
    public float targetY;
    public float cooldownTimer;
    public float stunTimer;
    public float dashTimer;
    public float dashSpeed;
    public float guardTimer;
    public float guardValue;
    public float shield;
    public float shieldTimer;
    public int level;
    public String stateText;
    public String currentAction;
    public long lastHitTime;
    public long lastSkillTime;
    public int comboIndex;
    public int comboCount;
    public float depth;
    public final float[] stats;
    public float rootTimer;
    public float poisonTimer;
    public float slowTimer;
    public float burnTimer;
    public float bobSpeed;
    public final float phaseOffset;
    public boolean hasSoul;
    public float soulBonus;
    public float jitter;

    /**
     * Slot 0 is placed at x 189 and any other slot at x 277, while y grows by 18 per slot, so slot
     * 1 sits at (277, 348). The target starts equal to the position, and the bob phase and speed
     * also grow with the slot.
     */
    public Unit(ShadowClone source, int slot) {
        String[] labels = Platform.labels;
        this.stats = new float[6];
        this.stateText = "";
        this.currentAction = "move";
        this.lastHitTime = -10000L;
        this.lastSkillTime = -10000L;
        this.name = source.memberId;
        this.iconPath = source.displayName;
        this.spawnTime = source.recordingId;
        this.unitId = source.damageBudget;
        this.ally = source.fallback;
        this.skillId = source.skin;
        this.rank = source.spiritIndex;
        this.skills = source.actions;
        // Stops at the first action object that has a soul key. optJSONObject yields null for
        // entries that are not objects, and those entries are skipped.
        int i = 0;
        while (true) {
            if (i >= this.skills.length()) {
                break;
            }
            JSONObject action = this.skills.optJSONObject(i);
            if (action == null || !action.has("soul")) {
                i++;
            } else {
                this.hasSoul = true;
                break;
            }
        }
        this.birthTime = System.currentTimeMillis();
        float f = 233.0f + (slot == 0 ? -44 : 44);
        this.posX = f;
        float f2 = 330.0f + (slot * 18);
        this.posY = f2;
        this.targetX = f;
        this.targetY = f2;
        this.phaseOffset = slot * 2.35f;
        this.bobSpeed = (slot * 0.8f) + 1.4f;
        // Only skill id 10 gets a nonzero soul bonus.
        this.soulBonus = this.skillId == 10 ? 3.4f : 0.0f;
    }
}
