/*
 * Holds one scouted beast sighting parsed from JSON: its party code, beast key, clamped member
 * count and boss HP pair. bossMaxHp is floored at 1, so bossHp / bossMaxHp never divides by zero.
 */
package game;

import org.json.JSONObject;

import app.common.IntOptions;

public final class BeastPosition {

    public final String partyCode;

    public final String beastKey;

    public final int memberCount;

    public final long bossHp;

    public final long bossMaxHp;

    public BeastPosition(JSONObject json) {
        this.partyCode = json.optString("party_code", "");
        this.beastKey = json.optString("beast_key", "");
        this.memberCount = IntOptions.optClamped(json, "member_count", 0, 3, 0);
        this.bossHp = Math.max(0L, json.optLong("boss_hp", 0L));
        this.bossMaxHp = Math.max(1L, json.optLong("boss_max_hp", 1L));
    }
}
