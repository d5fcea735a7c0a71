/*
 * Parses one invitation to join a party from JSON and fills any missing values with defaults. When
 * the server sends no star count, it derives the affinity stars from how often the two members
 * played together. inviteKey() joins the party code, invite time and member id into one
 * identifying string.
 */
package game;

import app.common.IntOptions;
import org.json.JSONObject;

public final class PartyInvite {

    public final String memberId;

    public final String displayName;

    public final int togetherCount;

    public final String invitedAt;

    public final String invitedPartyCode;

    public final String inviteKind;

    public final boolean online;

    public final boolean bonded;

    public final int affinityStars;

    public final String intent;

    public final String recentEcho;

    public PartyInvite(JSONObject json) {
        this.memberId = json.optString("member_id", "");
        this.displayName = json.optString("display_name", "无名剑修");
        // together_count is floored at 1, so the star fallback below always works from a value of
        // at least 1.
        this.togetherCount = Math.max(1, json.optInt("together_count", 1));
        this.invitedAt = json.optString("invited_at", "");
        this.invitedPartyCode = json.optString("invited_party_code", "");
        this.inviteKind = json.optString("invite_kind", "join");
        boolean isOnline = json.optBoolean("online", false);
        this.online = isOnline;
        json.optString("online_state", isOnline ? "map" : "offline");
        this.bonded = json.optBoolean("bonded", false);
        // Star count derived from how often the two played together, used when the server sends none.
        this.affinityStars = IntOptions.optClamped(json, "affinity_stars", this.togetherCount >= 8 ? 3 : this.togetherCount >= 3 ? 2 : 1, 3, 0);
        this.intent = json.optString("intent", "御剑剑意");
        this.recentEcho = json.optString("recent_echo", "很久以前");
        json.optString("last_together_at", "");
    }

    /**
     * Joins the three parts with a | separator; for example code AB, time T and member 7 give
     * AB|T|7.
     */
    public final String inviteKey() {
        return this.invitedPartyCode + "|" + this.invitedAt + "|" + this.memberId;
    }
}
