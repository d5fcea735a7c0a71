/*
 * When a dialog is cancelled, removes the "pending" entry from the activity's pending-store
 * preferences. The edit is committed with SharedPreferences.apply, which writes in the background.
 */
package game;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.lingxu.yujian.MainActivity;

public final class PendingCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public PendingCancelListener(MainActivity activity) { this.activity = activity; }
    @Override public final void onCancel(DialogInterface dialog) {
        ((SharedPreferences) activity.pendingStore.prefs).edit().remove("pending").apply();
    }
}
