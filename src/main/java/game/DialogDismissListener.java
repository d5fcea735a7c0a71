/*
 * Clears the activity's dialog-visible flag when a dialog is dismissed, then asks the activity to
 * show its next dialog.
 */
package game;

import android.content.DialogInterface;

import com.lingxu.yujian.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public DialogDismissListener(MainActivity activity) { this.activity = activity; }
    @Override public final void onDismiss(DialogInterface dialog) {
        // The flag is cleared before showNextDialog is called, so that call sees no dialog as
        // showing.
        activity.dialogVisible = false;
        activity.showNextDialog();
    }
}
