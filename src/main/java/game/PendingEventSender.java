/*
 * Acts on a stored pending analytics payload according to mode: mode 0 deletes it, and any other
 * mode checks consent, then either deletes the payload or hands it to a ServerCallTask on the
 * owner's executor. The owner's scheduled flag, guarded by owner.lock, makes later runs return
 * without queuing while it stays true.
 */
package game;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;

public final class PendingEventSender implements Runnable {
    public final int mode;
    public final AnalyticsContext owner;

    public PendingEventSender(AnalyticsContext owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((SharedPreferences) this.owner.prefs).edit().remove("pending").apply();
                return;
            default: {
                SharedPreferences stored = ((Context) this.owner.context).getSharedPreferences("lingxu_analytics", 0);
                // Consent not yet recorded: the payload is kept for a later run.
                if (!stored.contains("consent")) {
                    return;
                }
                // An explicit refusal deletes the payload.
                if (!stored.getBoolean("consent", false)) {
                    ((SharedPreferences) this.owner.prefs).edit().remove("pending").apply();
                    return;
                }

                String payload = ((SharedPreferences) this.owner.prefs).getString("pending", "");
                if (payload == null || payload.isEmpty()) {
                    return;
                }

                // The check and the set happen under one lock, so two concurrent runs cannot both
                // queue a send.
                synchronized (this.owner.lock) {
                    if (this.owner.scheduled) {
                        return;
                    }
                    this.owner.scheduled = true;
                }
                ((ExecutorService) this.owner.executor).execute(new ServerCallTask(this.owner, payload, 4));
                return;
            }
        }
    }
}
