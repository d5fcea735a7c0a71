/*
 * Parses the scouting state from JSON: the scouts left, the most recent scouting result, spirit,
 * the beast collection object, a list of beast positions and an optional party. fragments() and
 * ownsBeast() read the stored beasts object on each call; beasts is never null because a missing
 * key becomes an empty object.
 */
package game;

import java.util.ArrayList;

import app.common.IntOptions;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ScoutReport {

    public final int scoutsRemaining;

    public final String latestEventKey;

    public final String latestBeastKey;

    public final String latestEncounterCode;

    public final boolean latestShared;

    public final boolean latestResolved;

    public final long spirit;

    public final JSONObject beasts;

    public final RaidParty party;

    public final ArrayList positions;

    public ScoutReport(JSONObject json) {
        ArrayList positionList = new ArrayList();
        this.positions = positionList;
        this.scoutsRemaining = IntOptions.optClamped(json, "scouts_remaining", 0, 3, 0);
        JSONObject latest = json.optJSONObject("latest");
        // When latest is absent, every latest field is an empty string or false.
        this.latestEventKey = latest == null ? "" : latest.optString("event_key", "");
        this.latestBeastKey = latest == null ? "" : latest.optString("beast_key", "");
        this.latestEncounterCode = latest == null ? "" : latest.optString("encounter_code", "");
        // shared and resolved are integer flags: any positive value, such as 1, counts as true.
        this.latestShared = latest != null && latest.optInt("shared", 0) > 0;
        this.latestResolved = latest != null && latest.optInt("resolved", 0) > 0;
        this.spirit = Math.max(0L, json.optLong("spirit", 0L));
        this.beasts = json.optJSONObject("beasts") == null ? new JSONObject() : json.optJSONObject("beasts");
        JSONArray positionArray = json.optJSONArray("positions");
        if (positionArray != null) {
            for (int i = 0; i < positionArray.length(); i++) {
                JSONObject positionJson = positionArray.optJSONObject(i);
                if (positionJson != null) {
                    positionList.add(new BeastPosition(positionJson));
                }
            }
        }
        JSONObject partyJson = json.optJSONObject("party");
        // party is null when the object is missing, when its party_code is JSON null, or when the
        // code is empty; only then is no RaidParty built. A JSON null is rejected separately from
        // an empty string.
        this.party = partyJson == null ? null : (partyJson.isNull("party_code") || partyJson.optString("party_code", "").isEmpty()) ? null : new RaidParty(partyJson);
    }

    /**
     * Fragment count for one beast from beasts.fragments, floored at 0; 0 when the map is absent.
     */
    public final int fragments(String key) {
        JSONObject fragmentCounts = this.beasts.optJSONObject("fragments");
        if (fragmentCounts != null) {
            return Math.max(0, fragmentCounts.optInt(key, 0));
        }
        return 0;
    }

    /**
     * Any other beast, including one with a negative catalog index, counts as owned only when
     * beasts.owned holds a positive integer for its key.
     */
    public final boolean ownsBeast(String key) {
        int index = BeastCatalog.indexOfBeast(key);
        // The first three beasts are always owned.
        if (index >= 0 && index < 3) {
            return true;
        }
        JSONObject owned = this.beasts.optJSONObject("owned");
        return owned != null && owned.optInt(key, 0) > 0;
    }
}
