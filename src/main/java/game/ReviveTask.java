/*
 * Parses one JSON reply into the optional revive task with its rescue targets, the mechanism
 * state, an optional party snapshot, live member positions and recorded shadow clones. Array items
 * that are not JSON objects are skipped, and each list is empty rather than null when its key is
 * absent. hasReviveTask tells callers whether revive_task was present, because targets is also
 * empty when that object exists but lists no targets.
 */
package game;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReviveTask {

    public final ArrayList targets;

    public final ArrayList liveMembers;

    public final ArrayList shadows;

    public final MechanismState mechanism;

    public final boolean hasReviveTask;

    public final RaidParty party;

    public ReviveTask(JSONObject json) {
        ArrayList targetList = new ArrayList();
        this.targets = targetList;
        ArrayList liveList = new ArrayList();
        this.liveMembers = liveList;
        ArrayList shadowList = new ArrayList();
        this.shadows = shadowList;
        // MechanismState gets the value even when the key is missing, so it may receive null.
        this.mechanism = new MechanismState(json.optJSONObject("mechanism"));
        JSONObject reviveJson = json.optJSONObject("revive_task");
        this.hasReviveTask = reviveJson != null;
        JSONArray targetArray = reviveJson == null ? null : reviveJson.optJSONArray("targets");
        if (targetArray != null) {
            for (int i = 0; i < targetArray.length(); i++) {
                JSONObject targetJson = targetArray.optJSONObject(i);
                if (targetJson != null) {
                    targetList.add(new RescueTask(targetJson));
                }
            }
        }
        JSONObject partyJson = json.optJSONObject("party");
        // party is null when the reply carries no party object, unlike BattleResult, which always
        // builds one.
        this.party = partyJson != null ? new RaidParty(partyJson) : null;
        JSONArray liveArray = json.optJSONArray("live");
        if (liveArray != null) {
            for (int i = 0; i < liveArray.length(); i++) {
                JSONObject liveJson = liveArray.optJSONObject(i);
                if (liveJson != null) {
                    liveList.add(new LiveMember(liveJson));
                }
            }
        }
        JSONArray shadowArray = json.optJSONArray("shadows");
        if (shadowArray != null) {
            for (int i = 0; i < shadowArray.length(); i++) {
                JSONObject shadowJson = shadowArray.optJSONObject(i);
                if (shadowJson != null) {
                    shadowList.add(new ShadowClone(shadowJson));
                }
            }
        }
    }
}
