/*
 * Parses the short listing of one party from JSON: its code, realm, leader, member count, boss HP
 * and shield values, and rescue and rally flags. The member count and max HP are floored at 1 and
 * the other numbers at 0, so readers never see negative numbers and HP ratios never divide by
 * zero.
 */
package game;

import org.json.JSONObject;

public final class PartySummary {

    public final String partyCode;

    public final String realmId;

    public final String leaderName;

    public final int memberCount;

    public final long bossHp;

    public final long bossMaxHp;

    public final long bossShield;

    public final long bossShieldMax;

    public final boolean rescueActive;

    public final boolean publicRally;

    public PartySummary(JSONObject json) {
        this.partyCode = json.optString("party_code", "");
        this.realmId = json.optString("realm_id", "");
        this.leaderName = json.optString("leader_name", "无名剑修");
        json.optString("boss_name", "秘境妖王");
        Math.max(0, Math.min(6, json.optInt("boss_id", 0)));
        this.memberCount = Math.max(1, json.optInt("member_count", 1));
        this.bossHp = Math.max(0L, json.optLong("boss_hp", 0L));
        this.bossMaxHp = Math.max(1L, json.optLong("boss_max_hp", 1L));
        this.bossShield = Math.max(0L, json.optLong("boss_shield", 0L));
        this.bossShieldMax = Math.max(0L, json.optLong("boss_shield_max", 0L));
        this.rescueActive = json.optBoolean("rescue_active", false);
        // When public_rally is absent, it defaults to true only for the guixu realm.
        this.publicRally = json.optBoolean("public_rally", "guixu".equals(this.realmId));
        json.optString("sync_protocol", "legacy");
    }
}
