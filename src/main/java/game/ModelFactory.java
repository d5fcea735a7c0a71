/*
 * Turns a JSON reply into the model chosen by the mode given at construction. Modes 5, 8, 9, 14
 * and 17 parse a PlayerProfile from an empty object when it is missing. Modes 6, 13 and 21 throw
 * JSONException when "party" is absent, while mode 7 parses an empty party instead. Modes 10 and
 * 11 return a boxed Boolean, and every mode not listed, including 0 and 1, builds a BattleResult.
 */
package game;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds response models from JSON. */
public final class ModelFactory implements RequestCallback {
	public final int mode; // selects the model that create builds

	public ModelFactory(int mode) {
		this.mode = mode;
	}

	public Object create(JSONObject object) throws JSONException {
		switch (mode) {
			case 2: return new PactStatus(object);
			case 3: return new ScoutReport(object);
			case 4: return new GearInfo(object);
			case 5: return new PlayerProfile(object.optJSONObject("profile") == null ? new JSONObject() : object.optJSONObject("profile"));
			case 6: return new RaidParty(object.getJSONObject("party"));
			case 7: return new RaidParty(object.optJSONObject("party") == null ? new JSONObject() : object.optJSONObject("party"));
			case 8: return new PlayerProfile(object.optJSONObject("profile") == null ? new JSONObject() : object.optJSONObject("profile"));
			case 9: return new PlayerProfile(object.optJSONObject("profile") == null ? new JSONObject() : object.optJSONObject("profile"));
			case 10: return object.optBoolean("ok", false);
			case 11: return object.optBoolean("left", false);
			case 12: return new SeasonState(object);
			case 13: return new RaidParty(object.getJSONObject("party"));
			case 14: return new PlayerProfile(object.optJSONObject("profile") == null ? new JSONObject() : object.optJSONObject("profile"));
			// optJSONObject may pass null here, which MechanismState turns into its default
			// values.
			case 15: return new MechanismState(object.optJSONObject("mechanism"));
			case 16: return new BossBattleState(object);
			case 17: return new PlayerProfile(object.optJSONObject("profile") == null ? new JSONObject() : object.optJSONObject("profile"));
			case 18: return new ReviveTask(object);
			case 19: return new BattleResult(object);
			case 20: return new LobbyState(object);
			case 21: return new RaidParty(object.getJSONObject("party"));
			case 22: return new BattleSnapshot(object);
			case 23: return new MailItem(object);
			case 24: return new Announcement(object);
			case 25: return new UpdateInfo(object);
			// Mode 26 returns the licence token of an activation reply.
			case 26: return object.optString("token", "");
			default: return new BattleResult(object);
		}
	}

	@Override
	public void onResult(boolean success, Object value, String message) {
		switch (mode) {
			case 0: {
				BossBattleState state = (BossBattleState) value;
				String[] hints = RaidBattleView.HINTS;
				return;
			}
			default: {
				ReviveTask task = (ReviveTask) value;
				String[] hints = RaidBattleView.HINTS;
				return;
			}
		}
	}
}
