package com.lingxu.yujian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import app.license.RaidClient;

import game.AnalyticsContext;
import game.DialogDismissListener;
import game.PostRequestTask;
import game.RaidBattleView;

import java.util.ArrayDeque;

/** The app's start: shows the game view and a queue of message dialogs, one at a time. */
public class MainActivity extends Activity implements DialogInterface.OnClickListener {
    public RaidBattleView view;
    // The announcement client (its prefs hold "acknowledged_id") and the analytics store ("pending").
    public RaidClient noticeStore;
    public AnalyticsContext pendingStore;
    public boolean dialogVisible;
    public boolean destroyed;
    // Each waiting dialog is {title, content, secondText, secondAction, buttonText, action, cancelable}.
    public final ArrayDeque<Object[]> dialogQueue = new ArrayDeque<>();
    public Object[] shownDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The game view fills the round screen; no title bar covers its top.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = new RaidBattleView(this);
        // The game server's base URL is the setting yujian.server (the stand-in on this machine);
        // requests go out under the device hash of the licence client.
        PostRequestTask.baseUrl = System.getProperty("yujian.server", PostRequestTask.baseUrl);
        view.licenseClient = new RaidClient(this, 0);
        view.raidClient = new RaidClient((String) view.licenseClient.inFlight);
        noticeStore = new RaidClient(this, 2);
        pendingStore = view.analytics;
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    public void showMessageDialog(String title, String content, String secondText, Runnable secondAction, String buttonText, Runnable action, boolean cancelable) {
        dialogQueue.add(new Object[]{title, content, secondText, secondAction, buttonText, action, cancelable});
        showNextDialog();
    }

    // Shows the next waiting dialog unless one is on screen; DialogDismissListener calls it again.
    public void showNextDialog() {
        if (dialogVisible || destroyed || isFinishing() || dialogQueue.isEmpty()) {
            return;
        }
        Object[] next = dialogQueue.poll();
        shownDialog = next;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle((String) next[0]).setMessage((String) next[1])
                .setCancelable((Boolean) next[6]).setPositiveButton((String) next[4], this);
        if (next[2] != null) {
            builder.setNegativeButton((String) next[2], this);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogDismissListener(this));
        dialogVisible = true;
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Runnable action = (Runnable) shownDialog[which == DialogInterface.BUTTON_POSITIVE ? 5 : 3];
        if (action != null) {
            action.run();
        }
    }
}
