package com.lingxu.yujian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import app.license.RaidClient;

import game.AnalyticsContext;
import game.CallbackRouter;
import game.DialogDismissListener;
import game.PendingCancelListener;
import game.PendingEventSender;
import game.Announcement;
import game.PostRequestTask;
import game.RaidBattleView;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;

/** The app's start: shows the game view and a queue of message dialogs, one at a time. */
public class MainActivity extends Activity implements DialogInterface.OnClickListener {
    public RaidBattleView view;
    // The announcement client (its prefs hold "acknowledged_id") and the analytics store ("pending").
    public RaidClient noticeStore;
    public AnalyticsContext pendingStore;
    public boolean dialogVisible;
    public boolean destroyed;
    // Each waiting dialog is {title, content, negativeText, negativeAction, positiveText,
    // positiveAction, cancelable}.
    public final ArrayDeque<Object[]> dialogQueue = new ArrayDeque<>();
    public Object[] shownDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The game view fills the round screen; no title bar covers its top.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = new RaidBattleView(this);
        // The game server's base URL is the setting yujian.server;
        // requests go out under the device hash of the licence client.
        PostRequestTask.baseUrl = System.getProperty("yujian.server", PostRequestTask.baseUrl);
        view.licenseClient = new RaidClient(this, 1);
        // Built from the licence client's inFlight value, so the licence client has to exist
        // first.
        view.raidClient = new RaidClient((String) view.licenseClient.inFlight);
        noticeStore = new RaidClient(this, 2);
        // The activity uses the view's analytics store rather than opening a second one.
        pendingStore = view.analytics;
        // requestWindowFeature must run before this call, because Android rejects window features
        // once content is set.
        setContentView(view);
        // Until the player decides, logged events wait under "pending" (PendingEventSender).
        if (!getSharedPreferences("lingxu_analytics", MODE_PRIVATE).contains("consent")) {
            // Asked only while no choice is stored. Either button stores one, so the question
            // comes once.
            showMessageDialog("数据统计", "是否允许发送匿名游戏事件，帮助作者改进游戏？", "拒绝", () -> decideConsent(false),
                    "同意", () -> decideConsent(true), true);
        }
        noticeStore.fetchAnnouncement((success, value, message) ->
                new CallbackRouter(this, 0).showAnnouncement(success, (Announcement) value));
    }

    /** Saves the choice; PendingEventSender then sends the waiting events, or discards them. */
    public void decideConsent(boolean consent) {
        // Stored before the sender is queued. apply updates memory at once, so the sender sees
        // this choice.
        getSharedPreferences("lingxu_analytics", MODE_PRIVATE).edit().putBoolean("consent", consent).apply();
        ((ExecutorService) pendingStore.executor).execute(new PendingEventSender(pendingStore, 1));
    }

    @Override
    protected void onDestroy() {
        // Set before super, so a dismiss arriving afterwards opens no further dialog.
        destroyed = true;
        super.onDestroy();
    }

    public void showMessageDialog(String title, String content, String negativeText, Runnable negativeAction, String positiveText, Runnable positiveAction, boolean cancelable) {
        // Queued first. It shows now only if no dialog is on screen.
        dialogQueue.add(new Object[]{title, content, negativeText, negativeAction, positiveText, positiveAction, cancelable});
        showNextDialog();
    }

    // Shows the next waiting dialog unless one is on screen; DialogDismissListener calls it again.
    public void showNextDialog() {
        if (dialogVisible || destroyed || isFinishing() || dialogQueue.isEmpty()) {
            return;
        }
        // poll takes the head, so dialogs appear in the order they were queued.
        Object[] next = dialogQueue.poll();
        // onClick reads the chosen button's action from this entry.
        shownDialog = next;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle((String) next[0]).setMessage((String) next[1])
                .setCancelable((Boolean) next[6]).setPositiveButton((String) next[4], this);
        // A null negative text leaves the dialog with the positive button alone.
        if (next[2] != null) {
            builder.setNegativeButton((String) next[2], this);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogDismissListener(this));
        // The one dialog the player may cancel is the analytics consent: cancelling discards the events.
        if ((Boolean) next[6]) {
            dialog.setOnCancelListener(new PendingCancelListener(this));
        }
        // Stays true until the dismiss handling clears it. Meanwhile every new dialog waits in the
        // queue.
        dialogVisible = true;
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than positive runs the negative action.
        Runnable action = (Runnable) shownDialog[which == DialogInterface.BUTTON_POSITIVE ? 5 : 3];
        if (action != null) {
            action.run();
        }
    }
}
