/*
 * Parses a lobby JSON reply into immutable fields. Numbers are clamped to small ranges, and
 * missing values fall back to fixed defaults or to the parsed profile's values. The profile is
 * parsed first because several later defaults read from it. Three key slots and the
 * variable-length lists for rescue tasks, options and shadow clones are filled in one pass.
 * findRescueTask then looks up a rescue task for the parsed depth.
 */
package game;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.IntOptions;

/** Run lobby state parsed from a party response. */
public final class LobbyState {
	public final PlayerProfile profile;
	public final RaidParty party;
	public final boolean unlocked;
	public final boolean newlyUnlocked;
	public final boolean runActive;
	public final boolean waiting;
	public final int waitingDepth;
	public final int waitingRoute;
	public final boolean selfReviveAvailable;
	public final boolean completed;
	public final String runToken;
	public final int depth;
	public final int bestDepth;
	public final int insight;
	public final int insightProgress;
	public final int collections;
	public final boolean rewardEligible;
	public final String message;
	public final String reward;
	public final int partyKeyMask;
	public final int partyKeyCount;
	public final ArrayList keyNames = new ArrayList();
	public final ArrayList keyOwners = new ArrayList();
	public final ArrayList keyDepths = new ArrayList();
	public final ArrayList<RescueTask> rescueTasks = new ArrayList<RescueTask>();
	public final ArrayList optionKeys = new ArrayList();
	public final ArrayList optionNames = new ArrayList();
	public final ArrayList optionDetails = new ArrayList();
	public final ArrayList shadows = new ArrayList();
	public final boolean secretAvailable;

	public LobbyState(JSONObject object) {
		// A missing profile object is parsed from an empty object, so profile is never null. Party
		// stays null when absent.
		profile = new PlayerProfile(object.optJSONObject("profile") == null ? new JSONObject() : object.optJSONObject("profile"));
		JSONObject partyObject = object.optJSONObject("party"); party = partyObject == null ? null : new RaidParty(partyObject); unlocked = object.optBoolean("unlocked", profile.guixuUnlocked);
		newlyUnlocked = object.optBoolean("newly_unlocked", false);
		runActive = object.optBoolean("run_active", false); waiting = object.optBoolean("waiting", false);
		waitingDepth = IntOptions.optClamped(object, "waiting_depth", 0, 5, 0); waitingRoute = IntOptions.optClamped(object, "waiting_route", -1, 3, -1);
		selfReviveAvailable = object.optBoolean("self_revive_available", false);
		Math.max(0L, object.optLong("revive_at", 0L));
		JSONObject rescueVisit = object.optJSONObject("rescue_visit");
		if (rescueVisit != null) rescueVisit.optInt("depth", 0);
		if (rescueVisit != null) rescueVisit.optInt("route", -1);
		completed = object.optBoolean("completed", false);
		runToken = object.optString("run_token", "");
		// The profile's own values are the defaults for bestDepth, insight and collections.
		depth = IntOptions.optClamped(object, "depth", 1, 5, 1); bestDepth = IntOptions.optClamped(object, "best_depth", profile.guixuBestDepth, 5, 0);
		insight = IntOptions.optClamped(object, "insight", profile.guixuInsight, 99, 0); insightProgress = IntOptions.optClamped(object, "insight_progress", 0, 99, 0);
		// When reward_eligible is absent it is derived from personal_clears: for example 2 clears
		// gives true and 0 gives false.
		collections = IntOptions.optClamped(object, "collections", profile.guixuCollections, 12, 0); rewardEligible = object.optBoolean("reward_eligible", IntOptions.optClamped(object, "personal_clears", 0, 99, 0) >= 1);
		message = object.optString("message", ""); reward = object.optString("reward", "");
		partyKeyMask = IntOptions.optClamped(object, "party_key_mask", 0, 7, 0);
		partyKeyCount = IntOptions.optClamped(object, "party_key_count", 0, 3, 0);
		object.optBoolean("secret_unlocked", false);
		secretAvailable = object.optBoolean("secret_available", false);
		JSONArray names = object.optJSONArray("party_key_names"); JSONArray owners = object.optJSONArray("party_key_owners");
		JSONArray requiredDepths = object.optJSONArray("party_key_required_depths");
		// Exactly three key slots are always added, so keyNames, keyOwners and keyDepths each hold
		// three entries even when the arrays are missing or shorter. A missing names array uses
		// three fixed slot names, and a short one uses a generic name per slot.
		for (int slot = 0; slot < 3; slot++) {
			keyNames.add(names == null ? (slot == 0 ? "剑痕钥" : slot == 1 ? "裂隙钥" : "灵脉钥") : names.optString(slot, "秘钥")); keyOwners.add(owners == null ? "" : owners.optString(slot, ""));
			// Required depths are clamped to 1 through 5 with 4 as the default: 9 becomes 5 and 0
			// becomes 1.
			keyDepths.add(Integer.valueOf(requiredDepths == null ? 4 : Math.max(1, Math.min(5, requiredDepths.optInt(slot, 4)))));
		}
		JSONArray rescues = object.optJSONArray("rescue_tasks");
		// Array entries that are not JSON objects are skipped rather than stored as null.
		if (rescues != null) for (int slot = 0; slot < rescues.length(); slot++) { JSONObject task = rescues.optJSONObject(slot); if (task != null) rescueTasks.add(new RescueTask(task)); }
		JSONArray options = object.optJSONArray("options");
		// Key, name and detail are added together per option, so the three option lists stay the
		// same length and share indices.
		if (options != null) for (int slot = 0; slot < options.length(); slot++) { JSONObject option = options.optJSONObject(slot); if (option != null) { optionKeys.add(option.optString("key", "battle")); optionNames.add(option.optString("name", "剑气残境")); optionDetails.add(option.optString("detail", "破阵后继续深入")); } }
		JSONArray shadowItems = object.optJSONArray("shadows");
		if (shadowItems != null) for (int slot = 0; slot < shadowItems.length(); slot++) { JSONObject item = shadowItems.optJSONObject(slot); if (item != null) shadows.add(new ShadowClone(item)); }
	}

	/**
	 * Returns the first task matching this lobby's depth and the given route, or null when none
	 * matches or the list is empty.
	 */
	public final RescueTask findRescueTask(int route) {
		for (Iterator iterator = rescueTasks.iterator(); iterator.hasNext();) {
			RescueTask task = (RescueTask) iterator.next();
			if (task != null && task.depth == depth && task.route == route) return task;
		}
		return null;
	}
}
