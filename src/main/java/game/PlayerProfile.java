/*
 * Parses the player's profile snapshot from JSON into currencies, raid progress, gear levels,
 * titles, chivalry, jianxian and guixu progress, and keeps the equipment, materials and
 * spirit-beast objects for later lookups. Some fields fall back to the materials object when their
 * top-level key is missing, and all guixu values come from the nested equipment.guixu object. The
 * query methods read per-key levels, slots and dao state from the stored equipment object on each
 * call. getDaoStage relies on getDaoLevel to supply an implied stage, and hasActiveDao relies on
 * getDaoStage.
 */
package game;

import java.util.ArrayList;

import app.common.IntOptions;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayerProfile {

    public final long spirit;

    public final int cosmeticFragments;

    public final int raidClears;

    public final boolean raidSkinUnlocked;

    public final int gearAttackLevel;

    public final int gearGuardLevel;

    public final int gearTrackingLevel;

    public final String raidTitle;

    public final JSONObject equipment;

    public final JSONObject materials;

    public final JSONObject spiritBeasts;

    public final int chivalry;

    public final String chivalryTitle;

    public final boolean chivalrySkinUnlocked;

    public final int jianxianFragments;

    public final boolean jianxianSkinUnlocked;

    public final int jianxianSkinCost;

    /**
     * titleIds and titleNames are parallel lists: the name at index i belongs to the id at index
     * i.
     */
    public final ArrayList titleIds;

    public final ArrayList titleNames;

    public final String equippedTitleName;

    public final boolean guixuUnlocked;

    public final int guixuBestDepth;

    public final int guixuInsight;

    public final int guixuDaoMarks;

    public final int guixuCollections;

    public final boolean guixuAuraUnlocked;

    public final int windFragments;

    public final boolean windSkinUnlocked;

    public PlayerProfile(JSONObject json) {
        ArrayList idList = new ArrayList();
        this.titleIds = idList;
        ArrayList nameList = new ArrayList();
        this.titleNames = nameList;
        this.spirit = Math.max(0L, json.optLong("spirit", 0L));
        this.cosmeticFragments = Math.max(0, json.optInt("cosmetic_fragments", 0));
        this.raidClears = Math.max(0, json.optInt("raid_clears", 0));
        this.raidSkinUnlocked = json.optBoolean("raid_skin_unlocked", false);
        Math.max(1, json.optInt("raid_skin_cost", 6));
        // Gear levels use the same clamp arguments (0, 3, 0) as getLevel and getDaoLevel below.
        this.gearAttackLevel = IntOptions.optClamped(json, "gear_attack_level", 0, 3, 0);
        this.gearGuardLevel = IntOptions.optClamped(json, "gear_guard_level", 0, 3, 0);
        this.gearTrackingLevel = IntOptions.optClamped(json, "gear_tracking_level", 0, 3, 0);
        Math.max(1, Math.min(3, json.optInt("gear_max_level", 3)));
        this.raidTitle = json.optString("raid_title", "");
        Math.max(0, Math.min(4, json.optInt("raid_titles_unlocked", 0)));
        // equipment and materials are never null; when absent they become empty objects, so the
        // lookups below and the query methods can use them directly.
        this.equipment = json.optJSONObject("equipment") == null ? new JSONObject() : json.optJSONObject("equipment");
        this.materials = json.optJSONObject("materials") == null ? new JSONObject() : json.optJSONObject("materials");
        // spiritBeasts falls back to materials.spirit_beasts and is null when neither place holds
        // an object.
        this.spiritBeasts = json.optJSONObject("spirit_beasts") == null ? this.materials.optJSONObject("spirit_beasts") : json.optJSONObject("spirit_beasts");
        this.chivalry = Math.max(0, json.optInt("chivalry", 0));
        this.chivalryTitle = json.optString("chivalry_title", "");
        json.optBoolean("chivalry_frame_unlocked", false);
        this.chivalrySkinUnlocked = json.optBoolean("chivalry_skin_unlocked", false);
        // The top-level key wins; otherwise materials.jianxian_fragments is used. For example, a
        // value of 4 found only in materials gives 4, and the result is then floored at 0.
        this.jianxianFragments = Math.max(0, json.optInt("jianxian_fragments", this.materials.optInt("jianxian_fragments", 0)));
        // The unlock flag falls back to materials under a different key name, jianxian_unlocked.
        this.jianxianSkinUnlocked = json.optBoolean("jianxian_skin_unlocked", this.materials.optBoolean("jianxian_unlocked", false));
        this.jianxianSkinCost = Math.max(1, json.optInt("jianxian_skin_cost", 12));
        JSONArray titleArray = json.optJSONArray("titles");
        if (titleArray != null) {
            for (int i = 0; i < titleArray.length(); i++) {
                JSONObject titleJson = titleArray.optJSONObject(i);
                if (titleJson != null) {
                    // Ids and names are trimmed. An entry with an empty id or name, or an id
                    // already seen, is skipped, which keeps the two lists aligned and the ids
                    // unique; for a repeated id the first entry wins.
                    String id = titleJson.optString("id", "").trim();
                    String name = titleJson.optString("name", "").trim();
                    if (!id.isEmpty() && !name.isEmpty() && !idList.contains(id)) {
                        idList.add(id);
                        nameList.add(name);
                    }
                }
            }
        }
        json.optString("equipped_title_id", "");
        this.equippedTitleName = json.optString("equipped_title_name", "");
        // When equipment.guixu is missing, every guixu count is 0 and every guixu flag is false.
        JSONObject guixu = this.equipment.optJSONObject("guixu");
        // A flag counts as set for either a JSON true or a positive integer; for example
        // "unlocked": 1 reads as unlocked even though optBoolean returns false for it.
        this.guixuUnlocked = guixu != null && (guixu.optBoolean("unlocked", false) || guixu.optInt("unlocked", 0) > 0);
        this.guixuBestDepth = guixu == null ? 0 : IntOptions.optClamped(guixu, "best_depth", 0, 5, 0);
        this.guixuInsight = guixu == null ? 0 : IntOptions.optClamped(guixu, "insight", 0, 99, 0);
        this.guixuDaoMarks = guixu == null ? 0 : IntOptions.optClamped(guixu, "dao_marks", 0, 999, 0);
        this.guixuCollections = guixu == null ? 0 : IntOptions.optClamped(guixu, "collections", 0, 12, 0);
        this.guixuAuraUnlocked = guixu != null && (guixu.optBoolean("aura_unlocked", false) || guixu.optInt("aura_unlocked", 0) > 0);
        this.windFragments = guixu == null ? 0 : IntOptions.optClamped(guixu, "wind_fragments", 0, 12, 0);
        // The wind skin also counts as unlocked once windFragments reaches 12, even without an
        // explicit flag.
        this.windSkinUnlocked = guixu != null && (guixu.optBoolean("wind_skin_unlocked", false) || guixu.optInt("wind_skin_unlocked", 0) > 0 || this.windFragments >= 12);
    }

    /**
     * Reads equipment.awakened[key] on each call; a missing map or key gives false.
     */
    public final boolean isAwakened(String key) {
        JSONObject awakened = this.equipment.optJSONObject("awakened");
        return awakened != null && awakened.optBoolean(key, false);
    }

    /**
     * Level of one equipment key from equipment.levels, using the same clamp as the gear levels; 0
     * when the map is absent.
     */
    public final int getLevel(String key) {
        JSONObject levels = this.equipment.optJSONObject("levels");
        if (levels != null) {
            return IntOptions.optClamped(levels, key, 0, 3, 0);
        }
        return 0;
    }

    /**
     * Value for the key in equipment.slots, or an empty string when the map or the key is missing.
     */
    public final String getSlot(String key) {
        JSONObject slots = this.equipment.optJSONObject("slots");
        return slots != null ? slots.optString(key, "") : "";
    }

    /**
     * Dao level from equipment.guixu.dao; 0 when either object is absent.
     */
    public final int getDaoLevel(String key) {
        JSONObject guixu = this.equipment.optJSONObject("guixu");
        JSONObject dao = guixu == null ? null : guixu.optJSONObject("dao");
        if (dao != null) {
            return IntOptions.optClamped(dao, key, 0, 3, 0);
        }
        return 0;
    }

    /**
     * A dao counts as active only when its stage is at least 2 and its key is listed in
     * equipment.guixu.dao_active; for example a listed dao at stage 1 returns false.
     */
    public final boolean hasActiveDao(String key) {
        JSONObject guixu = this.equipment.optJSONObject("guixu");
        JSONArray activeDao = guixu == null ? null : guixu.optJSONArray("dao_active");
        if (activeDao != null && getDaoStage(key) >= 2) {
            for (int i = 0; i < activeDao.length(); i++) {
                if (key.equals(activeDao.optString(i, ""))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mastery from equipment.guixu.dao_mastery, read with 99 as the upper clamp argument; 0 when
     * either object is absent.
     */
    public final int getDaoMastery(String key) {
        JSONObject guixu = this.equipment.optJSONObject("guixu");
        JSONObject mastery = guixu == null ? null : guixu.optJSONObject("dao_mastery");
        if (mastery != null) {
            return IntOptions.optClamped(mastery, key, 0, 99, 0);
        }
        return 0;
    }

    /**
     * Stage from equipment.guixu.dao_stage, 0 when absent; for example no recorded stage with dao
     * level 2 gives 1, while no stage with level 0 gives 0.
     */
    public final int getDaoStage(String key) {
        JSONObject guixu = this.equipment.optJSONObject("guixu");
        JSONObject stages = guixu == null ? null : guixu.optJSONObject("dao_stage");
        int stage = stages != null ? IntOptions.optClamped(stages, key, 0, 3, 0) : 0;
        // A learned dao without a recorded stage counts as stage 1.
        return (stage != 0 || getDaoLevel(key) <= 0) ? stage : 1;
    }
}
