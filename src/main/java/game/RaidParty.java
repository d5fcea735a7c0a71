/*
 * Parses a full raid party snapshot from JSON: party and realm identity, boss stats, attempts and
 * cooldown, event timing, battle-invite state, and the member and message lists. Times are turned
 * into absolute milliseconds at parse time, so remainingCooldownSeconds() and isFinished() compare
 * them with the current clock on each call. Members become RankEntry objects and messages become
 * MemberInfo objects; array items that are not objects are skipped, and both lists stay empty when
 * their key is absent.
 */
package game;

import java.util.ArrayList;

import app.common.IntOptions;
import org.json.JSONArray;
import org.json.JSONObject;

public final class RaidParty {

    public final String partyCode;

    public final String spiritBeastKey;

    public final String realmId;

    public final String regionName;

    public final String bossName;

    public final int bossId;

    public final int bossStage;

    public final long bossHp;

    public final long bossMaxHp;

    public final long bossShield;

    public final long bossShieldMax;

    public final String syncProtocol;

    public final String status;

    public final int attemptsRemaining;

    // Absolute wall-clock time (ms) at which the next attempt becomes available.
    public final long cooldownEndsAt;

    public final boolean rescueActive;

    public final boolean publicRally;

    public final boolean limitedEvent;

    public final long eventEndsAt;

    public final boolean battleInviteAccepted;

    public final String battleInviterMemberId;

    public final ArrayList members;

    public final ArrayList messages;

    public RaidParty(JSONObject json) {
        ArrayList memberList = new ArrayList();
        this.members = memberList;
        ArrayList messageList = new ArrayList();
        this.messages = messageList;
        this.partyCode = json.optString("party_code", "");
        this.spiritBeastKey = json.optString("spirit_beast_key", "");
        this.realmId = json.optString("realm_id", "");
        this.regionName = json.optString("region_name", "秘境遗址");
        this.bossName = json.optString("boss_name", "秘境妖王");
        this.bossId = IntOptions.optClamped(json, "boss_id", 0, 6, 0);
        this.bossStage = IntOptions.optClamped(json, "boss_stage", 1, 6, 1);
        this.bossHp = Math.max(0L, json.optLong("boss_hp", 0L));
        // Floored at 1 so HP ratios never divide by zero.
        this.bossMaxHp = Math.max(1L, json.optLong("boss_max_hp", 1L));
        this.bossShield = Math.max(0L, json.optLong("boss_shield", 0L));
        this.bossShieldMax = Math.max(0L, json.optLong("boss_shield_max", 0L));
        this.syncProtocol = json.optString("sync_protocol", "legacy");
        this.status = json.optString("status", "open");
        this.attemptsRemaining = Math.max(0, json.optInt("attempts_remaining", 0));
        Math.max(0, Math.min(99, json.optInt("bonus_attempts_remaining", 0)));
        // The cooldown is anchored to the wall clock when this object is built; for example 30
        // seconds read at time T gives T + 30000, so the countdown runs from parse time.
        long now = System.currentTimeMillis();
        // Multiplying by 1000L makes the arithmetic long, so a large second count does not
        // overflow int.
        this.cooldownEndsAt = Math.max(0, json.optInt("attempt_cooldown_seconds", 0)) * 1000L + now;
        this.rescueActive = json.optBoolean("rescue_active", false);
        this.publicRally = json.optBoolean("public_rally", false);
        this.limitedEvent = json.optBoolean("limited_event", false);
        // event_ends_at arrives in seconds and is stored in milliseconds; 0 means no end time,
        // which is how isFinished() treats it.
        this.eventEndsAt = Math.max(0L, json.optLong("event_ends_at", 0L)) * 1000;
        this.battleInviteAccepted = json.optBoolean("battle_invite_accepted", false);
        this.battleInviterMemberId = json.optString("battle_inviter_member_id", "");
        JSONArray memberArray = json.optJSONArray("members");
        if (memberArray != null) {
            for (int i = 0; i < memberArray.length(); i++) {
                JSONObject memberJson = memberArray.optJSONObject(i);
                if (memberJson != null) {
                    memberList.add(new RankEntry(memberJson));
                }
            }
        }
        JSONArray messageArray = json.optJSONArray("messages");
        if (messageArray != null) {
            for (int i = 0; i < messageArray.length(); i++) {
                JSONObject messageJson = messageArray.optJSONObject(i);
                if (messageJson != null) {
                    messageList.add(new MemberInfo(messageJson));
                }
            }
        }
    }

    /**
     * guixu parties never report a cooldown. Otherwise the remaining time is rounded up; for
     * example 1500 ms left gives 2 seconds, and an end time already passed gives 0.
     */
    public final int remainingCooldownSeconds() {
        if ("guixu".equals(this.realmId)) {
            return 0;
        }
        return Math.max(0, (int) Math.ceil((this.cooldownEndsAt - System.currentTimeMillis()) / 1000.0d));
    }

    /**
     * Finished when boss HP is 0, the status is cleared or expired, or a limited event has an end
     * time that has passed; a party that is not a limited event never ends by time.
     */
    public final boolean isFinished() {
        long endsAt;
        if (this.bossHp <= 0 || "cleared".equals(this.status) || "expired".equals(this.status)) {
            return true;
        }
        return this.limitedEvent && (endsAt = this.eventEndsAt) > 0 && System.currentTimeMillis() >= endsAt;
    }
}
