package game;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.IntOptions;

/** 同心秘境的总状态。 */
public final class SeasonState {
    public final ArrayList<RealmEvent> realms = new ArrayList<RealmEvent>();
    public final ArrayList<PartySummary> rallies = new ArrayList<PartySummary>();
    public final ArrayList<PartyInvite> recentPlayers = new ArrayList<PartyInvite>();
    public final int attemptsRemaining;
    public final int bonusAttemptsRemaining;
    public final RaidParty party;
    public final PlayerProfile profile;
    public final BossBattleState midautumn;

    /**
     * Parses the season payload into fields set once here. Optional arrays become lists that stay
     * empty when the key is missing, and each nested object becomes its own type.
     */
    public SeasonState(JSONObject payload) {
        payload.optString("season_name", "本周同心秘境");
        // Both counters go through the same IntOptions.optClamped call with 0, 99 and 0.
        this.attemptsRemaining = IntOptions.optClamped(payload, "attempts_remaining", 0, 99, 0);
        this.bonusAttemptsRemaining = IntOptions.optClamped(payload, "bonus_attempts_remaining", 0, 99, 0);
        JSONArray realmArray = payload.optJSONArray("realms");
        // A missing or non-array "realms" leaves the list empty.
        if (realmArray != null) {
            for (int i = 0; i < realmArray.length(); i++) {
                JSONObject event = realmArray.optJSONObject(i);
                // Elements that are not JSON objects are skipped, so the list can be shorter than
                // the array: three entries with one number in the middle give two realms.
                if (event != null) {
                    this.realms.add(new RealmEvent(event));
                }
            }
        }
        JSONArray rallyArray = payload.optJSONArray("rallies");
        if (rallyArray != null) {
            for (int i = 0; i < rallyArray.length(); i++) {
                JSONObject rally = rallyArray.optJSONObject(i);
                if (rally != null) {
                    this.rallies.add(new PartySummary(rally));
                }
            }
        }
        JSONObject partyObject = payload.optJSONObject("party");
        // Party stays null when absent, so callers must check it.
        this.party = partyObject == null ? null : new RaidParty(partyObject);
        JSONObject profileObject = payload.optJSONObject("profile");
        // Unlike party, profile and midautumn are built from an empty JSONObject when missing, so
        // they are never null.
        this.profile = new PlayerProfile(profileObject == null ? new JSONObject() : profileObject);
        JSONObject midautumnObject = payload.optJSONObject("midautumn");
        this.midautumn = new BossBattleState(midautumnObject == null ? new JSONObject() : midautumnObject);
        JSONArray recentArray = payload.optJSONArray("recent_players");
        if (recentArray != null) {
            for (int i = 0; i < recentArray.length(); i++) {
                JSONObject candidate = recentArray.optJSONObject(i);
                // Same skipping rule as realms and rallies: only object entries become invites.
                if (candidate != null) {
                    this.recentPlayers.add(new PartyInvite(candidate));
                }
            }
        }
    }
}
