/*
 * Holds one secret event parsed from JSON: its texts, its trigger point and who triggered and
 * resolved it. Missing texts fall back to fixed defaults or empty strings. choice is clamped with
 * IntOptions.
 */
package game;

import org.json.JSONObject;

import app.common.IntOptions;

public final class SecretEvent {
	public final String key;
	public final String name;
	public final String detail;
	public final int triggerAt;
	public final String optionA;
	public final String optionB;
	public final boolean triggered;
	public final boolean triggeredBySelf;
	public final String triggeredByName;
	public final boolean resolved;
	public final boolean accepted;
	public final int choice;
	public final String resolvedByName;

	public SecretEvent(JSONObject object) {
		key = object.optString("key", "");
		name = object.optString("name", "秘境异象");
		detail = object.optString("detail", "");
		// Defaults to 30 and is floored at 5, so trigger_at 2 becomes 5.
		triggerAt = Math.max(5, object.optInt("trigger_at", 30));
		optionA = object.optString("option_a", "接受机缘");
		optionB = object.optString("option_b", "暂且离开");
		object.optBoolean("public_event", false);
		triggered = object.optBoolean("triggered", false);
		triggeredBySelf = object.optBoolean("triggered_by_self", false);
		triggeredByName = object.optString("triggered_by_name", "");
		resolved = object.optBoolean("resolved", false);
		accepted = object.optBoolean("accepted", false);
		choice = IntOptions.optClamped(object, "choice", 0, 2, 0);
		object.optBoolean("resolved_by_self", false);
		resolvedByName = object.optString("resolved_by_name", "");
		object.optString("outcome", "");
	}
}
