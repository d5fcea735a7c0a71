/*
 * Turns the reply that starts an attempt into final fields. Each scalar is read with a default,
 * and a few are floored where a negative or zero value would make no sense. The four lists are
 * filled in the order the reply gives them. A missing list leaves its list empty, and shadow,
 * target and event entries that are not JSON objects are skipped, so a list index can differ from
 * the entry's position in the reply.
 */
package game;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The start of an attempt (raid-attempt/start): its token, party, echo pool, shadows and, in the guixu, its targets and events. */
public final class BattleSnapshot {
    public final String attemptToken;
    public final RaidParty party;
    public final boolean echoProtocol;
    public final long echoHp;
    public final long seed;
    public final int durationSeconds;
    public final MechanismState mechanism;
    public final boolean reviveAvailable;
    public final String reviveName;
    public final int reviveCount;
    public final ArrayList<String> modifiers = new ArrayList<>();
    public final ArrayList<ShadowClone> shadows = new ArrayList<>();
    public final ArrayList<RescueTask> targets = new ArrayList<>();
    public final ArrayList<SecretEvent> events = new ArrayList<>();

    public BattleSnapshot(JSONObject json) {
        this.attemptToken = json.optString("attempt_token", "");
        // A missing party is parsed from an empty object, so party is never null and RaidParty
        // supplies its own defaults.
        this.party = new RaidParty(json.optJSONObject("party") == null ? new JSONObject() : json.optJSONObject("party"));
        this.echoProtocol = json.optBoolean("echo", false);
        // A negative echo pool reads as 0; a missing one is 0 too.
        this.echoHp = Math.max(0L, json.optLong("echo_hp", 0L));
        this.seed = json.optLong("seed", 0L);
        // The run lasts at least one second: a zero or negative value becomes 1, and a missing one
        // becomes 90.
        this.durationSeconds = Math.max(1, json.optInt("duration_seconds", 90));
        this.mechanism = new MechanismState(json.optJSONObject("mechanism"));
        this.reviveAvailable = json.optBoolean("revive_available", false);
        // No revive name is given as null.
        this.reviveName = json.optString("revive_name", null);
        this.reviveCount = Math.max(0, json.optInt("revive_count", 0));
        JSONArray array = json.optJSONArray("modifiers");
        for (int i = 0; array != null && i < array.length(); i++) modifiers.add(array.optString(i, ""));
        array = json.optJSONArray("shadows");
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) shadows.add(new ShadowClone(array.optJSONObject(i)));
        }
        array = json.optJSONArray("targets");
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) targets.add(new RescueTask(array.optJSONObject(i)));
        }
        array = json.optJSONArray("events");
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) events.add(new SecretEvent(array.optJSONObject(i)));
        }
    }
}
