/*
 * Builds a member record from JSON using opt reads, so missing keys never throw. The id, phrase
 * key and creation time default to empty, the name defaults to a fixed placeholder, and self
 * defaults to false.
 */
package game;

import org.json.JSONObject;

public final class MemberInfo {

    public final String memberId;
    public final String displayName;
    public final String phraseKey;
    public final String createdAt;
    public final boolean self;

    public MemberInfo(JSONObject json) {
        this.memberId = json.optString("member_id", "");
        this.displayName = json.optString("display_name", "无名剑修");
        this.phraseKey = json.optString("phrase_key", "");
        this.createdAt = json.optString("created_at", "");
        this.self = json.optBoolean("self", false);
    }
}
