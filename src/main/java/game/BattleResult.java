/*
 * Parses one battle-outcome reply from a JSON object into immutable fields: the damage that was
 * counted, whether the boss was cleared, the rewards, chivalry gains, and nested snapshots of the
 * raid party and the player profile. Missing keys fall back to zero, false or an empty string, and
 * each numeric count is floored at zero with Math.max so a negative value never reaches callers.
 */
package game;

import org.json.JSONObject;

public final class BattleResult {

    public final int rewardSpiritBeastFragments;

    public final long acceptedDamage;

    public final boolean cleared;

    public final int rewardSpirit;

    public final int rewardFragments;

    public final String rewardGear;

    public final boolean rewardGearNew;

    public final int rewardBonusSpirit;

    public final String rewardTitle;

    public final String rewardEquipmentFragment;

    public final int rewardEquipmentFragmentCount;

    public final JSONObject rewardMaterials;

    public final int rewardSwordFragments;

    public final int chivalryGranted;

    public final boolean chivalryDailyLimited;

    public final RaidParty party;

    public final PlayerProfile profile;

    public BattleResult(JSONObject json) {
        this.rewardSpiritBeastFragments = Math.max(0, json.optInt("reward_spirit_beast_fragments", 0));
        this.acceptedDamage = Math.max(0L, json.optLong("accepted_damage", 0L));
        Math.max(0L, json.optLong("replay_damage", 0L));
        Math.max(0L, json.optLong("assist_damage", 0L));
        this.cleared = json.optBoolean("cleared", false);
        this.rewardSpirit = Math.max(0, json.optInt("reward_spirit", 0));
        this.rewardFragments = Math.max(0, json.optInt("reward_fragments", 0));
        this.rewardGear = json.optString("reward_gear", "");
        this.rewardGearNew = json.optBoolean("reward_gear_new", false);
        this.rewardBonusSpirit = Math.max(0, json.optInt("reward_bonus_spirit", 0));
        this.rewardTitle = json.optString("reward_title", "");
        this.rewardEquipmentFragment = json.optString("reward_equipment_fragment", "");
        this.rewardEquipmentFragmentCount = Math.max(0, json.optInt("reward_equipment_fragment_count", 0));
        // optJSONObject is called twice; when reward_materials is absent or is not an object, the
        // field gets a fresh empty object, so callers can read it without a null check.
        this.rewardMaterials = json.optJSONObject("reward_materials") == null ? new JSONObject() : json.optJSONObject("reward_materials");
        this.rewardSwordFragments = Math.max(0, json.optInt("reward_sword_fragments", 0));
        this.chivalryGranted = Math.max(0, json.optInt("chivalry_granted", 0));
        this.chivalryDailyLimited = json.optBoolean("chivalry_daily_limited", false);
        // A missing party or profile object is replaced with empty JSON, so party and profile are
        // never null and RaidParty and PlayerProfile apply their own defaults, such as a boss max
        // HP of 1.
        this.party = new RaidParty(json.optJSONObject("party") == null ? new JSONObject() : json.optJSONObject("party"));
        this.profile = new PlayerProfile(json.optJSONObject("profile") == null ? new JSONObject() : json.optJSONObject("profile"));
    }
}
