package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The player's local progress in SharedPreferences "lingxu_progress": story chapters, clears,
 * saved checkpoint, rescues and the leaderboard nickname. prefs is typed Object and cast on use.
 */
public final class GameProgress {
    public final Object prefs;

    public GameProgress(Context context) {
        // MODE_PRIVATE keeps the file readable by this app alone.
        this.prefs = context.getSharedPreferences("lingxu_progress", Context.MODE_PRIVATE);
    }

    // Chapter 1 is always open; the stored value is kept to 1..10.
    public int highestChapter() {
        return Math.max(1, Math.min(10, ((SharedPreferences) prefs).getInt("story_highest_chapter", 1)));
    }

    public int clearCount(int chapter) {
        // The key is "story_clear_" plus the chapter, e.g. story_clear_3.
        return ((SharedPreferences) prefs).getInt(TextUtil.join(chapter, "story_clear_"), 0);
    }

    public String getNickname() {
        // A player who never set a name gets this default.
        return ((SharedPreferences) prefs).getString("leaderboard_name", "无名剑修");
    }

    // The spirit beasts the last scout report listed (owned and fragments).
    public void setBeasts(JSONObject beasts) {
        ((SharedPreferences) prefs).edit().putString("spirit_beasts", beasts.toString()).apply();
    }
}
