/*
 * Holds a mechanism snapshot parsed from JSON and accepts a null object, giving depth 0, route -1,
 * no nodes and zero charges. The node mask keeps only its low three bits. Each of the three charge
 * times is clamped to 0 through 30000 ms. For example, node_mask 13 becomes 13 & 7 = 5.
 */
package game;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MechanismState {
	public final int depth;
	public final int route;
	public final int nodeMask;
	public final boolean complete;
	public final int chargeMs[] = new int[3];

	public MechanismState(JSONObject object) {
		depth = object == null ? 0 : object.optInt("depth", 0);
		route = object == null ? -1 : object.optInt("route", -1);
		nodeMask = object == null ? 0 : object.optInt("node_mask", 0) & 7;
		complete = object != null && object.optBoolean("complete", false);
		JSONArray values = object == null ? null : object.optJSONArray("charge_ms");
		for (int slot = 0; slot < chargeMs.length; slot++) {
			chargeMs[slot] = values == null ? 0 : Math.max(0, Math.min(30000, values.optInt(slot, 0)));
		}
	}
}
