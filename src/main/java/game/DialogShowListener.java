package game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final RaidBattleView owner;
    public final AlertDialog dialog;
    public final EditText input;

    public DialogShowListener(final AlertDialog dialog, final EditText input, final RaidBattleView owner) {
        this.owner = owner;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public final void onShow(final DialogInterface that) {
        RaidBattleView view = this.owner;
        final AlertDialog dialog = this.dialog;
        final EditText input = this.input;
        // The positive button's listener is replaced here so a click can be handled without the
        // dialog closing by default.
        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        DialogButtonListener listener = new DialogButtonListener(dialog, input, view);
        btn.setOnClickListener(listener);
        input.requestFocus();
        if (dialog.getWindow() != null) {
            // The keyboard opens for the focused input.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
