package game;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The update notes: a version number and one line per change. */
public final class UpdateInfo {
    public final int version;
    public final ArrayList<String> items = new ArrayList<>();

    public UpdateInfo(JSONObject json) {
        // A missing version reads as 0; a missing items array leaves the list empty.
        this.version = json.optInt("version", 0);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) items.add(array.optString(i, ""));
    }
}
