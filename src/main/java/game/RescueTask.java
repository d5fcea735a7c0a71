/*
 * Holds one rescue task parsed from JSON: who died, where, and at which depth and route. Missing
 * names get a fixed default, and numbers are clamped.
 */
package game;

import org.json.JSONObject;

import app.common.IntOptions;

public final class RescueTask {
	public final String memberId;
	public final String name;
	public final int depth;
	public final int route;
	public final long deathMs;
	public final int deathX;
	public final int deathY;

	public RescueTask(JSONObject object) {
		memberId = object.optString("member_id", "");
		name = object.optString("name", "无名剑修");
		// Depth, route and death position go through IntOptions.optClamped with the bounds and
		// defaults given here.
		depth = IntOptions.optClamped(object, "depth", 1, 5, 1);
		route = IntOptions.optClamped(object, "route", 0, 3, 0);
		// Clamped to 0 through 120000 ms, so 150000 becomes 120000 and -5 becomes 0.
		deathMs = Math.max(0L, Math.min(120000L, object.optLong("death_ms", 0L)));
		deathX = IntOptions.optClamped(object, "death_x", 500, 1000, 0);
		deathY = IntOptions.optClamped(object, "death_y", 747, 1000, 0);
	}
}
