package game;

import android.content.SharedPreferences;

/** Skins the game server granted for good, kept on the device as one bit per skin index. */
public final class UnlockStore {
    public final SharedPreferences prefs;

    public UnlockStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void unlock(int skin) {
        // One int holds every skin; the shift uses five bits, so index 32 sets bit 0.
        prefs.edit().putInt("unlocked_skins", prefs.getInt("unlocked_skins", 0) | (1 << skin)).apply();
    }
}
