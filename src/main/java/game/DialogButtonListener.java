/*
 * Handles a dialog's confirm button in one of two modes, fixed by the constructor that was used.
 * Mode 0 validates a nickname typed into the dialog, then either saves it to preferences and
 * closes the dialog, or keeps the dialog open with an error banner. Mode 1 closes the dialog and
 * hands the typed text to a MessageListener.
 */
package game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import data.GameProgress;

public final class DialogButtonListener implements View.OnClickListener {
    public final int mode;
    public final KeyEvent.Callback target;
    public final EditText editText;
    public final Object owner;

    /**
     * Sets mode 0: target is the game view and owner is the dialog that is closed after a save.
     */
    public DialogButtonListener(AlertDialog dialog, EditText input, RaidBattleView activity) {
        mode = 0;
        this.target = activity;
        this.editText = input;
        this.owner = dialog;
    }

    /**
     * Sets mode 1: target is the dialog to close and owner is the listener that receives the text.
     */
    public DialogButtonListener(EditText input, Dialog dialog, MessageListener callback) {
        mode = 1;
        this.editText = input;
        this.target = dialog;
        this.owner = callback;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                RaidBattleView activity = (RaidBattleView) target;
                EditText input = editText;
                String name = input.getText() == null
                        ? "" : input.getText().toString();
                String error = LeaderboardStore.validateNickname(name);
                // On a validation error the dialog stays open and the text is selected, so the
                // player can type over it.
                if (error != null) {
                    input.selectAll();
                    activity.showBanner(error);
                    activity.invalidate();
                    return;
                }
                String trimmed = name.trim();
                GameProgress progress = activity.progress;
                ((SharedPreferences) progress.prefs).edit()
                        .putString("leaderboard_name", trimmed == null ? "无名剑修" : trimmed.trim())
                        .apply();
                // The banner reads the nickname back through GameProgress rather than showing the
                // trimmed input directly.
                activity.showBanner("昵称已保存：" + progress.getNickname());
                ((AlertDialog) owner).dismiss();
                activity.invalidate();
                break;
            default:
                String value = editText.getText() == null
                        ? "" : editText.getText().toString();
                ((Dialog) target).dismiss();
                ((MessageListener) owner).accept(value);
                break;
        }
    }
}
