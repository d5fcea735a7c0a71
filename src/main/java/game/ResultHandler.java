/*
 * Applies a request result to the owning RaidBattleView. Mode 0 treats the value as a
 * BattleSnapshot and resets all per-attempt battle state from it. Any other mode treats the value
 * as a LobbyState and either resumes an attempt or clears revive and rescue state. In both modes
 * the depth and route captured at construction are written into the view on success, and the view
 * is redrawn through refreshState or invalidate.
 */
package game;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResultHandler implements RequestCallback {

    public final int mode;
    public final RaidBattleView owner;
    public final int depth;
    public final int route;

    public ResultHandler(final RaidBattleView owner, final int depth, final int route, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.depth = depth;
        this.route = route;
    }

    @Override
    public final void onResult(boolean ok, final Object value, final String msg) {
        // The default branch is listed first, but the switch still sends only mode 0 to the battle
        // branch; every other mode value takes the lobby path.
        switch (this.mode) {
            default: {
                final RaidBattleView view = this.owner;
                final LobbyState result = ((LobbyState) value);
                // Cleared before the success check, so lobby actions are unlocked on both success
                // and failure.
                view.lobbyBusy = false;
                if (ok && (result != null)) {
                    view.applyLobbyState(result);
                    view.lobbyMessage = result.message;
                    // Clamped here but not in mode 0. For example, depth 0 and route -1 are stored
                    // as 1 and 0.
                    view.currentDepth = Math.max(1, this.depth);
                    view.currentRoute = Math.max(0, this.route);
                    view.mechanism = null;
                    // If an attempt can be resumed, it continues as is; otherwise stale revive and
                    // rescue lists from the last attempt are dropped.
                    if (view.canResumeAttempt()) {
                        view.resumeAttempt();
                    } else {
                        view.reviveAvailable = false;
                        view.rescueTargets.clear();
                        view.rescuedTargets.clear();
                        view.refreshState();
                    }
                } else {
                    // A null or empty message gets the fixed fallback text, and any other message
                    // is shown as given. The early return in the empty case skips only the break,
                    // so every failure path ends the same way after invalidate.
                    if (msg != null) {
                        if (msg.isEmpty()) {
                            view.lobbyMessage = "复苏暂未完成";
                            view.invalidate();
                            return;
                        } else view.lobbyMessage = msg;
                    } else view.lobbyMessage = "复苏暂未完成";
                    view.invalidate();
                }
                break;
            }
            case 0: {
                final RaidBattleView view = this.owner;
                final BattleSnapshot battle = (BattleSnapshot) value;
                // Both busy flags are cleared before the failure check, so they end up false
                // whether or not the sync succeeds.
                view.syncPending = false;
                view.lobbyBusy = false;
                // A snapshot with an empty attempt token counts as a failed sync, just like a
                // false ok or a null value.
                if ((!ok) || (battle == null) || battle.attemptToken.isEmpty()) {
                    view.lobbyMessage = ((msg == null) || msg.isEmpty()) ? "归墟同步失败" : msg;
                    view.invalidate();
                    return;
                }
                view.currentParty = battle.party;
                view.attemptToken = battle.attemptToken;
                // Echo mode needs both the snapshot's flag and the party protocol "echo_v2". The
                // sent and acked counters restart at 0 for every new attempt, and negative echo HP
                // is stored as 0.
                view.echoMode = battle.echoProtocol && "echo_v2".equals(view.currentParty.syncProtocol);
                view.echoSentAt = 0;
                view.echoAckedAt = 0;
                view.echoDamageSent = 0;
                view.echoDamageAcked = 0;
                view.echoHp = Math.max(0L, battle.echoHp);
                view.attemptStartedAt = System.currentTimeMillis();
                view.currentDepth = this.depth;
                view.currentRoute = this.route;
                view.durationSeconds = battle.durationSeconds;
                view.mechanism = battle.mechanism;
                view.rescueTargets.clear();
                view.rescueTargets.addAll(battle.targets);
                // Falls back to the lobby's rescue tasks only when the snapshot lists no targets.
                // For example, depth 3 and route 1 take only tasks with depth 3 and route 1.
                if (view.rescueTargets.isEmpty() && (view.lobbyState != null)) {
                    for (final RescueTask task : view.lobbyState.rescueTasks) {
                        if ((task.depth == view.currentDepth) && (task.route == view.currentRoute)) {
                            view.rescueTargets.add(task);
                        }
                    }
                }
                view.rescuedTargets.clear();
                view.reviveAvailable = battle.reviveAvailable;
                // Any rescue target forces revive to be available, but reviveExhausted still
                // follows the snapshot's own flag. So a snapshot with reviveAvailable false and
                // two targets leaves both reviveAvailable and reviveExhausted true.
                if (!view.rescueTargets.isEmpty()) {
                    view.reviveAvailable = true;
                }
                view.reviveExhausted = !battle.reviveAvailable;
                view.reviveName = battle.reviveName != null ? battle.reviveName : "";
                view.reviveCount = battle.reviveCount;
                // The current and queued actions both restart as "move" with no target, combo 0
                // and a short 0.25 cooldown.
                view.actionCooldown = 0.25f;
                view.actionLocked = false;
                view.actionCombo = 0;
                view.actionProgress = 0.0f;
                view.currentAction = "move";
                view.currentActionTarget = "";
                view.currentActionSkill = "";
                view.currentActionStarted = false;
                view.currentActionFinished = false;
                view.queuedAction = "move";
                view.queuedActionTarget = "";
                view.queuedActionStarted = false;
                view.queuedActionFinished = false;
                // The slot array is nulled in place, so its length is kept; only the list buffers
                // are emptied.
                for (int i = 0; i < view.slotFrames.length; ++i) {
                    view.slotFrames[i] = null;
                }
                view.pendingFrames.clear();
                view.sentFrames.clear();
                view.frameQueue.clear();
                view.hitEffects.clear();
                view.frameClock = 0.0f;
                view.battleEvents.clear();
                // Events are replaced by the snapshot's list, and the cursor and display fields
                // return to the first, not-yet-shown event.
                view.battleEvents.addAll(battle.events);
                view.eventIndex = 0;
                view.activeEvent = null;
                view.eventShown = false;
                view.eventAcknowledged = false;
                view.eventCompleted = false;
                view.eventSkipped = false;
                view.eventProgress = 0.0f;
                view.eventAlpha = 0.0f;
                view.eventText = "";
                view.shadowUnits.clear();
                // Units get the clone's original list index even when a clone is skipped. For
                // example, skipping index 1 of three clones gives units with indices 0 and 2.
                for (int i = 0; i < battle.shadows.size(); ++i) {
                    final ShadowClone clone = (ShadowClone) battle.shadows.get(i);
                    // The member named by excludedMemberId gets no shadow unit; the skip applies to
                    // this sync only and is cleared below.
                    if (view.excludedMemberId.isEmpty() || !view.excludedMemberId.equals(clone.memberId)) {
                        view.shadowUnits.add(new Unit(clone, i));
                    }
                }
                view.excludedMemberId = "";
                view.shadowHits.clear();
                view.shadowDefeats.clear();
                // Empties the pending reports by always removing the last index until the length
                // is 0.
                while (view.pendingReports.length() > 0) {
                    view.pendingReports.remove(view.pendingReports.length() - 1);
                }
                // Runs only after every field above is set, so the refresh sees a complete new
                // attempt.
                view.refreshState();
                break;
            }
        }
    }
}
