/*
 * Holds the pact and secret-event status fields of one JSON reply as final values. Missing
 * booleans read as false and missing names as empty strings. pactHp defaults to -1, so an absent
 * value differs from a real 0. Damage amounts are floored at zero, and choice is clamped with
 * IntOptions.
 */
package game;

import org.json.JSONObject;

import app.common.IntOptions;

public final class PactStatus {
	public final long pactHp;
	public final long pactMax;
	public final boolean formation;
	public final long appliedDamage;
	public final long savedDamage;
	public final boolean publicEvent;
	public final boolean firstTrigger;
	public final boolean triggeredBySelf;
	public final String triggeredByName;
	public final boolean resolved;
	public final boolean accepted;
	public final int choice;
	public final boolean resolvedBySelf;
	public final String resolvedByName;
	public final boolean yinYangComplete;

	public PactStatus(JSONObject object) {
		// -1 when absent, unlike pactMax, whose default is 0.
		pactHp = object.optLong("pact_hp", -1L);
		pactMax = object.optLong("pact_max", 0L);
		formation = object.optBoolean("formation", false);
		appliedDamage = Math.max(0L, object.optLong("applied_damage", 0L));
		savedDamage = Math.max(0L, object.optLong("saved_damage", 0L));
		publicEvent = object.optBoolean("public_event", false);
		firstTrigger = object.optBoolean("first_trigger", false);
		triggeredBySelf = object.optBoolean("triggered_by_self", false);
		triggeredByName = object.optString("triggered_by_name", "");
		resolved = object.optBoolean("resolved", false);
		accepted = object.optBoolean("accepted", false);
		choice = IntOptions.optClamped(object, "choice", 0, 2, 0);
		resolvedBySelf = object.optBoolean("resolved_by_self", false);
		resolvedByName = object.optString("resolved_by_name", "");
		yinYangComplete = object.optBoolean("yin_yang_complete", false);
		object.optString("yin_yang_partner_name", "");
	}
}
