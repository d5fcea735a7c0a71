/*
 * Dispatches request results to a game view or to the main activity, and the mode fixed at
 * construction picks which branch runs. Each branch casts target to the type it expects, stores
 * the result or an error text, and calls invalidate so the screen redraws; most branches also
 * clear a busy or loading flag first. Activation results arrive through the DispatchEvent
 * overload, party and boss results through the three-argument overload, and typed party codes
 * through accept, which starts a join request. showAnnouncement and updateSelection are called
 * directly with results that are already parsed.
 */
package game;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.lingxu.yujian.MainActivity;

import data.TextUtil;

import java.util.Locale;

/** Routes result callbacks to their target view or activity; {@code mode} selects the handler. */
public final class CallbackRouter implements ResultCallback, MessageListener, RequestCallback {
    /**
     * Selects the branch in both onResult overloads. Any mode without its own case falls to that
     * switch's default branch; for example, mode 1 in the three-argument overload reaches the
     * event-info default.
     */
    public final int mode;
    /**
     * Kept as a plain KeyEvent.Callback and cast in each branch, so a mode paired with the wrong
     * target type fails with a ClassCastException.
     */
    public final KeyEvent.Callback target;

    public CallbackRouter(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override public void onResult(DispatchEvent event) {
        switch (mode) {
            // Activation is only applied while the view is still on screen 8; a result that
            // arrives after the player has left that screen is ignored. On failure the message
            // text comes from activationErrorText.
            default: {
                RaidBattleView activity = (RaidBattleView) target;
                if (activity.screen == 8) {
                    activity.activating = false;
                    activity.recordActivation(event);
                    if (event.success) activity.onActivated();
                    else {
                        activity.activationMessage = RaidBattleView.activationErrorText(event);
                        activity.invalidate();
                    }
                }
                break;
            }
            // Same flow as the default branch, except the failure text is the server's message,
            // with a fixed fallback when that message is empty.
            case 1: {
                RaidBattleView activity = (RaidBattleView) target;
                if (activity.screen == 8) {
                    activity.activating = false;
                    activity.recordActivation(event);
                    if (event.success) activity.onActivated();
                    else {
                        activity.activationMessage = event.message.isEmpty() ? "激活失败，请联系作者核对" : event.message;
                        activity.invalidate();
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles a party code typed into a dialog. Invalid or conflicting input only updates
     * raidStatus; a valid code marks the view busy and sends one join request.
     */
    @Override public void accept(String input) {
        final RaidBattleView activity = (RaidBattleView) target;
        // While raidBusy is set, extra submissions are dropped so that only one join request is
        // in flight.
        if (activity.raidBusy) return;
        // Uppercases the input and strips everything except A–Z and 0–9. For example, "ab-12 cd"
        // becomes "AB12CD", which passes the length check, while a null input becomes empty and
        // fails it.
        String normalized = input == null
                ? ""
                : input.toUpperCase(Locale.CHINA).replaceAll("[^A-Z0-9]", "");
        if (normalized.length() != 6) {
            activity.raidStatus = "队伍码应为6位字母或数字";
            activity.invalidate();
            return;
        }
        // Joining is refused while the player is still in an unfinished party with a different
        // code. Re-entering the code of the current party is allowed through.
        if (activity.currentParty != null && !activity.currentParty.isFinished()
                && !activity.currentParty.partyCode.equals(normalized)) {
            activity.raidStatus = TextUtil.concat(new StringBuilder("你仍在队伍 "), activity.currentParty.partyCode, " 中 · 请先退出当前队伍");
            activity.invalidate();
            return;
        }
        // raidBusy is set before the request and is expected to be cleared by the result handler.
        activity.raidBusy = true;
        activity.raidStatus = "正在加入同心秘境队伍 " + normalized + "…";
        activity.raidClient.joinRally(normalized, activity.progress.getNickname(), activity.titleName(), "normal",
                new RaidResultHandler(activity, 1));
    }

    /**
     * Each case clears its own busy or loading flag before looking at success, so a failed reply
     * also unblocks the UI.
     */
    @Override public void onResult(boolean success, Object value, String error) {
        switch (mode) {
            // Rally join result. raidStatus takes the error text even on success, where it may be
            // null or empty. A successful reply with a party moves the view to screen 20 and logs
            // the join.
            case 3: {
                RaidParty party = (RaidParty) value;
                RaidBattleView activity = (RaidBattleView) target;
                activity.raidBusy = false;
                activity.raidStatus = error;
                if (success && party != null) {
                    activity.currentParty = party;
                    activity.screen = 20;
                    activity.analytics.logEvent("raid_rally_join", null);
                }
                activity.invalidate();
                break;
            }
            case 4: {
                RaidParty party = (RaidParty) value;
                RaidBattleView activity = (RaidBattleView) target;
                activity.raidBusy = false;
                // Only a party whose realmId is exactly "guixu" is accepted here; a successful
                // reply for any other realm is handled as a failure.
                if (success && party != null && "guixu".equals(party.realmId)) {
                    activity.currentParty = party;
                    activity.raidStatus = party.publicRally ? "已响应公开归墟召集" : "已通过房间号加入私人归墟队伍";
                    activity.showPartyLobby();
                    activity.switchScreen(26L);
                } else {
                    // When the server gave no error text, the fallback message is used. The same
                    // text is also copied into guixuJoinError.
                    activity.raidStatus = error == null || error.isEmpty() ? "该房间不是可加入的归墟队伍" : error;
                    activity.guixuJoinError = activity.raidStatus;
                }
                activity.invalidate();
                break;
            }
            // Attempt start. On an accepted reply, every raid, player, skill, camera, sync and
            // effect field is reset, so nothing from the previous attempt carries over.
            case 6: {
                BattleSnapshot battle = (BattleSnapshot) value;
                RaidBattleView activity = (RaidBattleView) target;
                activity.raidBusy = false;
                activity.battleStarting = false;
                activity.raidStatus = error;
                // A successful reply with an empty attemptToken is treated as no attempt; nothing
                // is reset and only the status text changes.
                if (success && battle != null && !battle.attemptToken.isEmpty()) {
                    activity.currentParty = battle.party;
                    activity.raidStartTime = 0L;
                    activity.raidProgress = 0f;
                    activity.raidPaused = false;
                    activity.raidFinished = false;
                    activity.raidShake = 0f;
                    activity.raidFlash = 0f;
                    activity.raidComboCount = 0;
                    activity.raidComboTimer = 0f;
                    activity.raidHitCount = 0;
                    activity.raidActive = true;
                    activity.raidResult = null;
                    activity.attemptToken = battle.attemptToken;
                    activity.attemptSubmittedAt = 0L;
                    // Echo mode needs both the snapshot flag and the party's syncProtocol set to
                    // "echo_v2"; all of the HP arithmetic below depends on it.
                    activity.echoMode = battle.echoProtocol && "echo_v2".equals(battle.party.syncProtocol);
                    // The boss shield is added to the HP pool only outside echo mode. For example,
                    // bossHp 9000 with shield 1000 gives a pool of 10000 normally, but 9000 in
                    // echo mode.
                    activity.bossPoolHp = Math.max(1L, battle.party.bossHp
                            + (activity.echoMode ? 0L : battle.party.bossShield));
                    activity.bossBaseHp = Math.max(0L, battle.party.bossHp);
                    activity.bossDamageDealt = 0L;
                    activity.echoHp = activity.echoMode ? Math.max(0L, battle.echoHp) : 0L;
                    activity.echoDamageDealt = 0L;
                    activity.pendingDamage = 0L;
                    activity.bossDefeated = false;
                    activity.bossHitFlash = 0f;
                    activity.bossShake = 0f;
                    // Total bar size is the pool plus echoHp, clamped to the range 1 to
                    // 10,000,000. For example, an echo pool of 9000 with echoHp 3000 gives 12000.
                    activity.bossMaxHp = Math.max(1L, Math.min(10000000L, activity.bossPoolHp + activity.echoHp));
                    activity.attemptSeed = battle.seed;
                    activity.displaySeed = activity.attemptSeed;
                    activity.attemptStartedAt = System.currentTimeMillis();
                    activity.paused = false;
                    activity.gameOver = false;
                    activity.victory = false;
                    activity.score = 0;
                    activity.stage = battle.party.bossStage;
                    activity.frozen = false;
                    activity.lastFrameTime = System.currentTimeMillis();
                    activity.frameCount = 0;
                    activity.killCount = 0;
                    activity.missCount = 0;
                    // The player is reset first; skills 1 and 4 are then added to activeSkills,
                    // and playerHp is set after resetPlayer to restore full health.
                    activity.resetPlayer(false, true);
                    activity.activeSkills.add(1);
                    activity.activeSkills.add(4);
                    activity.waveIndex = 0;
                    activity.raidModifiers.clear();
                    activity.raidModifiers.addAll(battle.modifiers);
                    activity.activeModifiers.clear();
                    activity.modifierIndex = 0;
                    activity.selectedModifier = null;
                    activity.skillReady = false;
                    activity.skillActive = false;
                    activity.ultimateReady = false;
                    activity.ultimateActive = false;
                    activity.skillCooldown = 0f;
                    activity.ultimateCooldown = 0f;
                    activity.skillMessage = "";
                    activity.recruitOpen = false;
                    activity.recruitBusy = false;
                    activity.recruitDone = false;
                    activity.recruitCount = 0;
                    activity.recruitHint = "每支队伍限招2枚 · 价格逐次提高";
                    activity.dashTimer = 0f;
                    activity.dashCooldown = 0f;
                    activity.shieldTimer = 0f;
                    activity.shieldCooldown = 0f;
                    activity.slowTimer = 0f;
                    activity.targetY = 0f;
                    activity.targetX = 0f;
                    activity.velocityY = 0f;
                    activity.velocityX = 0f;
                    activity.knockbackY = 0f;
                    activity.knockbackX = 0f;
                    activity.dodgeCount = 0;
                    activity.cameraX = 0f;
                    activity.cameraY = 0f;
                    activity.cameraShake = 0f;
                    activity.cameraZoom = 0f;
                    activity.lootCount = 0;
                    activity.lootValue = 0;
                    for (int i = 0; i < activity.skillSlotsUsed.length; i++) activity.skillSlotsUsed[i] = false;
                    activity.relicCount = 0;
                    activity.relicPicked = false;
                    activity.swordAngle = 0f;
                    activity.swordSpin = 0f;
                    activity.swordCharge = 0f;
                    activity.playerX = 233f;
                    activity.playerY = 142f;
                    activity.auraColor = 0xFF9A79FF;
                    activity.auraLabel = "";
                    activity.auraLevel = 0;
                    activity.auraStacks = 0;
                    activity.auraActive = false;
                    activity.auraBurst = false;
                    activity.echoIndex = 0;
                    activity.shadowUnits.clear();
                    activity.shadowEffects.clear();
                    // Each unit receives its index in the snapshot list, so a skipped member
                    // leaves a gap in those indices.
                    for (int i = 0; i < battle.shadows.size(); i++) {
                        ShadowClone snapshotShadow = (ShadowClone) battle.shadows.get(i);
                        // An empty excludedMemberId keeps every shadow. Otherwise the shadow whose
                        // memberId matches it is left out.
                        if (activity.excludedMemberId.isEmpty() || !activity.excludedMemberId.equals(snapshotShadow.memberId)) {
                            activity.shadowUnits.add(new Unit(snapshotShadow, i));
                        }
                    }
                    // The exclusion is cleared right after use, so it applies to this one attempt
                    // start only.
                    activity.excludedMemberId = "";
                    activity.projectiles.clear();
                    activity.enemyProjectiles.clear();
                    activity.hitMarks.clear();
                    activity.spawnTimer = 0f;
                    activity.enemies.clear();
                    activity.pickups.clear();
                    activity.explosions.clear();
                    activity.damageNumbers.clear();
                    while (activity.pendingReports.length() > 0) activity.pendingReports.remove(activity.pendingReports.length() - 1);
                    activity.syncTimer = 0f;
                    activity.syncInterval = 0.35f;
                    activity.syncPending = false;
                    activity.syncSequence = 0;
                    activity.lastAction = "move";
                    activity.lastActionTarget = "";
                    activity.actionQueued = false;
                    activity.actionSent = false;
                    activity.pendingAction = "move";
                    activity.pendingActionTarget = "";
                    activity.pendingActionData = "";
                    activity.pendingActionReady = false;
                    activity.pendingActionSent = false;
                    for (int i = 0; i < activity.peerSnapshots.length; i++) activity.peerSnapshots[i] = null;
                    activity.lastPeerState = "";
                    activity.peerSyncTimer = 0f;
                    // Slots 0, 3 and 4 are set unlocked on every start; other entries keep their
                    // current values.
                    activity.slotUnlocked[0] = true;
                    activity.slotUnlocked[3] = true;
                    activity.slotUnlocked[4] = true;
                    activity.playerHp = activity.playerMaxHp;
                    activity.refreshRaidLayout();
                    // The status text depends on how many shadows joined and on echo mode. With no
                    // shadows it is the plain start text; with 2 shadows in echo mode it names the
                    // echo sync and the count 2.
                    activity.raidStatus = activity.shadowUnits.isEmpty()
                            ? "秘境讨伐开始"
                            : activity.echoMode
                            ? "回响同步 · " + activity.shadowUnits.size() + "道原伤剑影同行"
                            : "秘境讨伐开始 · " + activity.shadowUnits.size() + "道剑影同行";
                    if (!activity.shadowUnits.isEmpty()) {
                        activity.showBanner(activity.shadowUnits.size() + "名剑友战报已显化");
                    }
                    activity.analytics.logEvent("raid_attempt_start", null);
                }
                activity.invalidate();
                break;
            }
            // Beast party result. A successful reply for a realm that begins with "beast-" adopts
            // the party and opens screen 20, and also clears raidBusy.
            case 7: {
                RaidParty party = (RaidParty) value;
                RaidBattleView activity = (RaidBattleView) target;
                activity.beastBusy = false;
                activity.beastStatus = error;
                if (success && party != null && party.realmId.startsWith("beast-")) {
                    activity.currentParty = party;
                    activity.partyCode = party.partyCode;
                    activity.raidBusy = false;
                    activity.raidStatus = party.realmId.startsWith("beast-") ? "灵兽队伍已就绪 · 可开始讨伐" : "已有队伍，请先处理后再分享灵兽位置";
                    activity.screen = 20;
                } else if (success && party != null) {
                    activity.beastStatus = "灵兽队伍未建立，请确认已安装插件3.7.6";
                }
                activity.invalidate();
                break;
            }
            // Climb run start. A reply without a runToken is treated as not started, and only
            // climbMessage changes. Otherwise the run state is rebuilt from floor 1, and the round
            // number is taken from the reply.
            case 8: {
                BossBattleState state = (BossBattleState) value;
                RaidBattleView activity = (RaidBattleView) target;
                activity.climbLoading = false;
                activity.climbMessage = error;
                if (success && state != null && !state.runToken.isEmpty()) {
                    activity.climbState = state;
                    activity.climbRunToken = state.runToken;
                    activity.climbFloor = 1;
                    activity.climbProgress = 0f;
                    activity.climbSpeed = 0.35f;
                    activity.climbAcceleration = 0.15f;
                    activity.climbFinished = false;
                    activity.climbHp = 100;
                    activity.climberX = 233f;
                    activity.climberY = 354f;
                    activity.climbScore = 0;
                    activity.climbRound = state.roundNumber;
                    activity.climbPlatforms.clear();
                    activity.climbJumpPower = 4f;
                    activity.climbCameraY = 0f;
                    activity.climbJumpCount = activity.climbPerfectCount = activity.climbMaxCombo = activity.climbCombo = 0;
                    activity.climbTimer = 0f;
                    activity.climbFlash = 0f;
                    activity.climbShake = 0f;
                    activity.climbVelocityY = 0f;
                    activity.climbVelocityX = 0f;
                    activity.climbFalling = false;
                    activity.climbLanded = false;
                    activity.climbLives = 0;
                    activity.climbSubmitted = false;
                    activity.floatingTexts.clear();
                    // The lane hit and timer arrays are cleared at indices 0 to 5 only, so both
                    // arrays must hold at least 6 entries.
                    for (int i = 0; i < 6; i++) {
                        activity.climbLaneHits[i] = 0;
                        activity.climbLaneTimers[i] = 0f;
                    }
                    activity.climbPaused = false;
                    activity.climbClouds.clear();
                    activity.climbStars.clear();
                    activity.climbItems.clear();
                    activity.climbEnemies.clear();
                    activity.climbParticles.clear();
                    activity.climbReward = "";
                    // The seed is a fresh random value from 0 to 1023 for each run; it does not
                    // come from the server.
                    activity.climbSeed = activity.random.nextInt(1024);
                    activity.shadowEffects.clear();
                    activity.timeScale = 1.5f;
                    activity.analytics.logEvent("midautumn_climb_start", null);
                }
                activity.invalidate();
                break;
            }
            // Result of a climb state report, such as the retreat that RetreatCallback sends. On
            // failure, only climbMessage is set, and the returned state is not applied.
            case 9: {
                BossBattleState state = (BossBattleState) value;
                RaidBattleView activity = (RaidBattleView) target;
                if (success && state != null) {
                    activity.applyEventInfo(state);
                    // The battle ends when its time or its round is over, or after a retreat; the
                    // run's reward is what the reply gives.
                    if (state.battleExpired || state.roundFinished || activity.climbFinished) {
                        activity.climbFinished = true;
                        activity.climbSubmitted = true;
                        activity.climbRunToken = "";
                        // For example, roundDamage 1200 and submittedDamage 5000 give "本轮伤害 1200 ·
                        // 累计 5000". The eligibility note and the last repeat reward are appended
                        // only when present.
                        activity.climbReward = "本轮伤害 " + state.roundDamage + " · 累计 " + state.submittedDamage
                                + (state.mailAvailable ? " · 已获奖励资格" : "") + (state.repeatRewardLast.isEmpty() ? "" : " · " + state.repeatRewardLast);
                    }
                } else {
                    activity.climbMessage = error;
                }
                activity.invalidate();
                break;
            }
            // Event-info load. This applies the state and opens screen 32 on success; eventMessage
            // takes the error text in every case.
            default: {
                BossBattleState info = (BossBattleState) value;
                RaidBattleView activity = (RaidBattleView) target;
                activity.eventLoading = false;
                activity.eventMessage = error;
                if (success && info != null) {
                    activity.applyEventInfo(info);
                    activity.switchScreen(32L);
                }
                activity.invalidate();
                break;
            }
        }
    }

    /**
     * Shows an announcement dialog only when the fetch succeeded, a notice exists and it is
     * enabled.
     */
    public void showAnnouncement(boolean success, Announcement notice) {
        MainActivity activity = (MainActivity) target;
        if (!success || notice == null || !notice.enabled) return;
        // An announcement whose id was already acknowledged is not shown again.
        if (notice.id != null
                && notice.id.equals(((SharedPreferences) activity.noticeStore.prefs).getString("acknowledged_id", ""))) return;
        // Checked after the preference lookup, so that no dialog is attached to an activity that
        // is destroyed or finishing.
        if (activity.destroyed || activity.isFinishing()) return;
        String title = notice.title.isEmpty() ? "游戏公告" : notice.title;
        // The dialog has a single button, and its action is a ServerCallTask in mode 5 that
        // carries the notice.
        activity.showMessageDialog(title, notice.content, null, null, "知道了",
                new ServerCallTask(activity, notice, 5), false);
    }

    /**
     * Applies a fetched update list. updateMessage is overwritten with the error text even when
     * the fetch succeeds.
     */
    public void updateSelection(boolean success, UpdateInfo info, String error) {
        RaidBattleView activity = (RaidBattleView) target;
        activity.updateLoading = false;
        if (success && info != null) {
            // The selected entry is dropped when there was no earlier list or the version changed,
            // so a selection never points into a list it did not come from.
            if (activity.updateInfo == null || activity.updateInfo.version != info.version) activity.selectedUpdateEntry = null;
            activity.updateInfo = info;
            activity.updateItems = info.items;
        }
        activity.updateMessage = error;
        activity.invalidate();
    }
}
