/*
 * Routes the results of asynchronous raid, lobby and mail requests back into one shared
 * RaidBattleView. Each instance serves one kind of request, picked by the mode code given at
 * construction. Every callback method switches on that mode. For the matching kind it usually
 * clears a busy flag, copies the returned season, party, profile, lobby or mail data into view
 * fields, and sets a status line. It may then fire bursts, vibration or analytics, and ends with
 * invalidate so the view redraws. A few modes apply a reply only while the view still shows a
 * given screen number. Many modes fall back to a fixed status text when the server message is null
 * or empty.
 */
package game;

import data.TextUtil;

import java.util.ArrayList;

/**
 * One object implements all three callback interfaces, so the same instance can be passed wherever
 * the request API expects any of them. Each method reads the mode to decide how to interpret its
 * arguments.
 */
public final class RaidResultHandler implements RequestCallback, ResultCallback, MessageListener {
    /**
     * The request-kind code. It means something only inside each method's switch, and the same
     * number can lead to different handling in different methods. Any value that no case lists
     * falls to that method's default branch.
     */
    public final int mode;
    /**
     * The view that receives all updates. Every branch writes its fields directly and then calls
     * invalidate.
     */
    public final RaidBattleView view;

    public RaidResultHandler(RaidBattleView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    /**
     * Mode 5 only records a successful payload and plays effect 7, and does nothing on failure.
     * Mode 20 forwards the event with false and every other mode with true. The view's
     * handlePayload decides what that flag changes.
     */
    @Override public void onResult(DispatchEvent result) {
                switch (mode) {
                    case 5:
                        RaidBattleView v = view;
                        if (result.success) {
                            v.payloadReady = true;
                            v.showEffect(7);
                            v.invalidate();
                        }
                        break;
                    case 20:
                        view.handlePayload(result, false);
                        break;
                    default:
                        view.handlePayload(result, true);
                }
    }

    /**
     * Forwards the text to the view unchanged, whatever the mode.
     */
    @Override public void accept(String message) {
        view.showMessage(message);
    }

    /**
     * The data argument's runtime type depends on the mode and is cast without a check. A non-null
     * payload of another type throws ClassCastException at the cast; a null payload passes the
     * cast and then fails the success checks.
     */
    @Override public void onResult(boolean success, Object data, String message) {
                switch (mode) {
                    // Season refresh. It touches no busy flag, and on failure it changes nothing,
                    // not even the status line.
                    case 0:
                        SeasonState seasonState = (SeasonState) data;
                        RaidBattleView v = view;
                        if (success && seasonState != null) {
                            v.seasonState = seasonState;
                            // The fetched party replaces the shown party only when both share a
                            // party code. A season refresh for another party therefore never
                            // switches which party the view shows.
                            if (v.currentParty != null && seasonState.party != null && v.currentParty.partyCode.equals(seasonState.party.partyCode)) {
                                v.currentParty = seasonState.party;
                            }
                            v.applyProfile(seasonState.profile);
                            v.raidStatus = message;
                            v.invalidate();
                        }
                        break;
                    case 1:
                        // Join by party code. The busy flag and status are set whether the join
                        // succeeds or fails.
                        RaidParty joinedParty = (RaidParty) data;
                        RaidBattleView v2 = view;
                        v2.raidBusy = false;
                        // An empty or null server message is replaced by a default success or
                        // failure text, chosen by the success flag.
                        v2.raidStatus = (message == null || message.isEmpty()) ? (success ? "已通过队伍码加入" : "队伍码加入失败") : message;
                        // A party whose realmId is "guixu" is not entered here. The status text
                        // still updates, but currentParty and the screen stay as they were.
                        if (success && joinedParty != null && !"guixu".equals(joinedParty.realmId)) {
                            v2.currentParty = joinedParty;
                            // Screen 20 is the party screen shared by the create, join, rescue and
                            // beast-party branches below.
                            v2.screen = 20;
                            v2.analytics.logEvent("raid_room_code_join", null);
                            v2.vibrate(26L);
                        }
                        v2.invalidate();
                        break;
                    case 2:
                        // Invite acceptance. On success the server text is overwritten by a fixed
                        // status line.
                        RaidParty acceptedParty = (RaidParty) data;
                        RaidBattleView v3 = view;
                        v3.raidBusy = false;
                        v3.raidStatus = message;
                        if (success && acceptedParty != null) {
                            v3.currentParty = acceptedParty;
                            v3.raidStatus = "邀战已接受 · 双方正在进入秘境";
                            // A DelayedAction built with code 0 runs on the view 650 ms later. The
                            // view redraws at once, so the accepted status is shown in the
                            // meantime.
                            v3.postDelayed(new DelayedAction(v3, 0), 650L);
                            v3.invalidate();
                        } else {
                            v3.invalidate();
                        }
                        break;
                    // Attempt finished. On success the battle result, party and profile are
                    // stored, and the result party and profile are kept separately from
                    // currentParty.
                    case 6:
                        BattleResult battleResult = (BattleResult) data;
                        RaidBattleView v4 = view;
                        v4.raidBusy = false;
                        v4.raidStatus = message;
                        if (success && battleResult != null) {
                            v4.battleResult = battleResult;
                            v4.currentParty = battleResult.party;
                            v4.resultParty = battleResult.party;
                            v4.resultProfile = battleResult.profile;
                            v4.applyProfile(v4.resultProfile);
                            // The pending action is emptied once the attempt's result is in hand,
                            // on both the success path and the give-up path below.
                            v4.pendingAction = "";
                            v4.analytics.logEvent("raid_attempt_finish", null);
                        } else if (v4.currentParty != null && v4.currentParty.isFinished() && (v4.currentParty.attemptsRemaining <= 0 || message.contains("剑域"))) {
                            v4.pendingAction = "";
                            v4.currentParty = null;
                            // The appended text tells the player to go back to the map, because
                            // the view no longer holds a party.
                            v4.raidStatus = message + " · 请返回秘境地图";
                        }
                        v4.invalidate();
                        break;
                    // Cases 7 and 8 follow the same unlock pattern with different unlock ids,
                    // banners and vibration lengths. The profile is applied first, and then the
                    // unlock is recorded in unlockStore.
                    case 7:
                        PlayerProfile profileSwordFairy = (PlayerProfile) data;
                        RaidBattleView v5 = view;
                        v5.unlockBusy = false;
                        v5.unlockStatus = message;
                        if (success && profileSwordFairy != null) {
                            v5.applyProfile(profileSwordFairy);
                            v5.unlockStore.unlock(8);
                            v5.showBanner("青霄剑仙已永久解锁");
                            v5.vibrate(46L);
                        }
                        v5.invalidate();
                        break;
                    case 8:
                        PlayerProfile profileRaidStar = (PlayerProfile) data;
                        RaidBattleView v6 = view;
                        v6.unlockBusy = false;
                        v6.unlockStatus = message;
                        if (success && profileRaidStar != null) {
                            v6.applyProfile(profileRaidStar);
                            v6.unlockStore.unlock(6);
                            v6.showBanner("秘境星罗已永久解锁");
                            v6.vibrate(42L);
                        }
                        v6.invalidate();
                        break;
                    // Creating a rally. On success the new party becomes current and the view
                    // moves to the party screen.
                    case 9:
                        RaidParty createdParty = (RaidParty) data;
                        RaidBattleView v7 = view;
                        v7.raidBusy = false;
                        v7.raidStatus = message;
                        if (success && createdParty != null) {
                            v7.currentParty = createdParty;
                            v7.screen = 20;
                            v7.analytics.logEvent("raid_rally_create", null);
                        }
                        v7.invalidate();
                        break;
                    // Cases 10, 15, 21 and 26 share one lobby pattern. On success the lobby state
                    // is applied, its own message is shown, and a burst and vibration fire. On
                    // failure a default text is used when the message is empty.
                    case 10:
                        LobbyState bondResultState = (LobbyState) data;
                        RaidBattleView v8 = view;
                        v8.lobbyBusy = false;
                        if (success && bondResultState != null) {
                            v8.applyLobbyState(bondResultState);
                            v8.lobbyMessage = bondResultState.message;
                            // The burst colour comes from ARTIFACT_COLORS indexed by
                            // selectedArtifact, so that index must lie within the array.
                            v8.spawnBurst(233.0F, 232.0F, RaidBattleView.ARTIFACT_COLORS[v8.selectedArtifact], 88, 142.0F);
                            v8.vibrate(58L);
                        } else {
                            v8.lobbyMessage = (message == null || message.isEmpty()) ? "六器修行失败" : message;
                        }
                        v8.invalidate();
                        break;
                    // Repeat rally. It clears both the raid and lobby busy flags, and on failure
                    // it falls back to a default retry text.
                    case 11:
                        RaidParty repeatedParty = (RaidParty) data;
                        RaidBattleView v9 = view;
                        v9.raidBusy = false;
                        v9.lobbyBusy = false;
                        if (success && repeatedParty != null) {
                            v9.currentParty = repeatedParty;
                            v9.raidStatus = "新的召集令已发布 · 招到一人后自动结束";
                            v9.screen = 20;
                            v9.analytics.logEvent("guixu_public_rally_repeat", null);
                            v9.vibrate(22L);
                        } else {
                            v9.raidStatus = (message == null || message.isEmpty()) ? "再次召集失败，请重试" : message;
                        }
                        v9.invalidate();
                        break;
                    // Title change. Only the profile is refreshed; the party and screen stay
                    // unchanged.
                    case 12:
                        PlayerProfile titledProfile = (PlayerProfile) data;
                        RaidBattleView v21 = view;
                        v21.raidBusy = false;
                        v21.raidStatus = message;
                        if (success && titledProfile != null) {
                            v21.applyProfile(titledProfile);
                        }
                        v21.invalidate();
                        break;
                    // Public rally list. raidBusy is always cleared, but the reply is applied only
                    // while the view is still on screen 27. If the player has left that screen,
                    // the reply is dropped without a redraw.
                    case 14:
                        SeasonState summonState = (SeasonState) data;
                        RaidBattleView v10 = view;
                        v10.raidBusy = false;
                        if (v10.screen == 27) {
                            if (success && summonState != null) {
                                v10.seasonState = summonState;
                                v10.currentParty = summonState.party;
                                v10.applyProfile(summonState.profile);
                                // The count comes from visibleRallies() after the new season state
                                // is stored, so it reflects the fresh list.
                                int summonCount = v10.visibleRallies().size();
                                v10.raidStatus = summonCount > 0 ? TextUtil.join("发现", summonCount, "支公开归墟队伍") : "暂无公开召集，可返回发布第一张召集令";
                                // Ceiling division by four with a minimum of one page, after which
                                // the current page is clamped into range. For example, 9 rallies
                                // give (9+3)/4 = 3 pages and rallyPage is clamped to 0..2. With 0
                                // rallies there is one page and rallyPage becomes 0.
                                int pages = Math.max(1, (summonCount + 3) / 4);
                                v10.rallyPage = Math.max(0, Math.min(pages - 1, v10.rallyPage));
                            } else {
                                v10.raidStatus = (message == null || message.isEmpty()) ? "公开召集载入失败" : message;
                            }
                            v10.invalidate();
                        }
                        break;
                    case 15:
                        LobbyState guixuState = (LobbyState) data;
                        RaidBattleView v11 = view;
                        v11.lobbyBusy = false;
                        if (success && guixuState != null) {
                            v11.applyLobbyState(guixuState);
                            v11.lobbyMessage = guixuState.message;
                            v11.spawnBurst(233.0F, 232.0F, RaidBattleView.ARTIFACT_COLORS[v11.selectedArtifact], 72, 122.0F);
                            v11.vibrate(48L);
                        } else {
                            v11.lobbyMessage = (message == null || message.isEmpty()) ? "悟道失败" : message;
                        }
                        v11.invalidate();
                        break;
                    // Guixu view. When the state reports a fresh unlock, a fixed announcement with
                    // its own burst and longer vibration replaces the server message.
                    case 16:
                        LobbyState guixuViewState = (LobbyState) data;
                        RaidBattleView v12 = view;
                        v12.lobbyBusy = false;
                        if (success && guixuViewState != null) {
                            v12.applyLobbyState(guixuViewState);
                            if (guixuViewState.newlyUnlocked) {
                                v12.lobbyMessage = "六器共鸣，灵墟深处出现一道从未开启的裂隙。\n【归墟已开启】";
                                v12.spawnBurst(233.0F, 222.0F, -3633921, 86, 128.0F);
                                v12.vibrate(70L);
                            } else {
                                v12.lobbyMessage = guixuViewState.message;
                            }
                            // The guixu hint stays visible only while the state is not completed
                            // and still offers at least one option key.
                            v12.guixuHintVisible = !guixuViewState.completed && !guixuViewState.optionKeys.isEmpty();
                            v12.analytics.logEvent("guixu_view", null);
                        } else {
                            v12.lobbyMessage = (message == null || message.isEmpty()) ? "归墟感应失败，请先升级服务器插件" : message;
                        }
                        v12.invalidate();
                        break;
                    // Plan refresh. It sets no busy flag and does nothing on failure.
                    case 17:
                        SeasonState planState = (SeasonState) data;
                        RaidBattleView v13 = view;
                        if (success && planState != null) {
                            v13.seasonState = planState;
                            // The assignment inside the call stores the profile as planProfile and
                            // passes the same object to applyProfile. refreshPlan then runs after
                            // both the season state and planProfile are updated.
                            v13.applyProfile(v13.planProfile = planState.profile);
                            v13.refreshPlan();
                            v13.invalidate();
                        }
                        break;
                    // Raid map load. It is applied only while the view is on screen 19, and a
                    // reply that arrives after the player left is ignored entirely.
                    case 18:
                        SeasonState mapState = (SeasonState) data;
                        RaidBattleView v14 = view;
                        if (v14.screen == 19) {
                            v14.raidBusy = false;
                            v14.raidStatus = message;
                            if (success && mapState != null) {
                                v14.seasonState = mapState;
                                RaidParty party = mapState.party;
                                v14.currentParty = party;
                                // partyCode mirrors the current party and is emptied when the
                                // season has no party.
                                v14.partyCode = (party == null) ? "" : party.partyCode;
                                v14.applyProfile(mapState.profile);
                                // Clamps the selected node into 0..realms-1. For example, with 5
                                // realms a stored index of 7 becomes 4; with no realms it becomes
                                // 0.
                                v14.selectedNode = Math.max(0, Math.min(v14.selectedNode, Math.max(0, mapState.realms.size() - 1)));
                                // The node scroll offset is reset on every fresh map load.
                                v14.nodeOffset = 0;
                                ArrayList summaries = mapState.rallies;
                                // A status based on whether there are rallies is set first. A
                                // pending invite then overrides it with the invite prompt.
                                v14.raidStatus = summaries.isEmpty() ? "暂无公开召集，可在所选节点张贴召集令" : "点选节点后响应地图召集";
                                if (v14.latestInvite() != null) {
                                    v14.raidStatus = "⚔ 最近剑友邀你助战 · 点击下方邀请入口";
                                }
                                // All notice fields are reset before a single notice is chosen.
                                // The order of preference is an unseen party message, then the
                                // latest invite, then a rescue call.
                                v14.noticeTitle = "";
                                v14.noticeText = "";
                                v14.noticeTimer = 0.0f;
                                v14.noticeTarget = "";
                                v14.setNoticeExpanded(false);
                                boolean messageShown = false;
                                // Only the newest message from another member is announced, and only once.
                                if (party != null) {
                                    // Walks the message list backwards from the newest entry,
                                    // skipping the player's own messages.
                                    int index = party.messages.size() - 1;
                                    while (index >= 0) {
                                        MemberInfo member = (MemberInfo) party.messages.get(index);
                                        if (member.self) { index--; continue; }
                                        // The signature joins party code, timestamp, sender and
                                        // phrase key. It is stored per party under
                                        // "raid_seen_<code>", so a message already announced is
                                        // not shown again on later map loads.
                                        String signature = party.partyCode + "|" + member.createdAt + "|" + member.displayName + "|" + member.phraseKey;
                                        String key = "raid_seen_" + party.partyCode;
                                        if (!signature.equals(v14.prefs.getString(key, ""))) {
                                            v14.prefs.edit().putString(key, signature).apply();
                                            // A phrase key starting with "decline_" is treated as
                                            // a reply to an invite and gets the reply title. Any
                                            // other key gets the party-message title.
                                            v14.noticeTitle = member.phraseKey.startsWith("decline_") ? "收到邀请回复" : "收到队伍传音";
                                            v14.noticeText = member.displayName + "：" + RaidBattleView.formatMessage(member.phraseKey);
                                            // Party-message notices stay up for 8 time units,
                                            // while rescue notices below stay for 7.
                                            v14.noticeTimer = 8.0f;
                                            v14.raidStatus = "收到新传音 · 可在我的队伍查看互动";
                                            v14.vibrate(24L);
                                            messageShown = true;
                                            break;
                                        }
                                        break;
                                    }
                                }
                                if (!messageShown) {
                                    PartyInvite invite = v14.latestInvite();
                                    if (invite != null) {
                                        v14.showInvite(invite);
                                        v14.vibrate(24L);
                                        messageShown = true;
                                    }
                                }
                                if (!messageShown) {
                                    // Pick the recruiting party with the lowest remaining durability ratio.
                                    PartySummary rescue = null;
                                    // A party qualifies only if rescue is active, it has fewer
                                    // than 3 members and it has durability left. HP and shield are
                                    // summed for both the current and maximum totals.
                                    for (int index = 0; index < summaries.size(); index++) {
                                        PartySummary summary = (PartySummary) summaries.get(index);
                                        long hp = summary.bossHp + summary.bossShield;
                                        long max = summary.bossMaxHp + summary.bossShieldMax;
                                        if (summary.rescueActive && summary.memberCount < 3 && hp > 0
                                                && (rescue == null || (rescue.bossMaxHp + rescue.bossShieldMax) * hp < (rescue.bossHp + rescue.bossShield) * max)) {
                                            rescue = summary;
                                        }
                                    }
                                    if (rescue != null) {
                                        // Math.max(1, …) avoids dividing by zero when a party
                                        // reports no maximum. For example, 200 of 800 gives
                                        // round(25.0) = 25%.
                                        int hpPercent = Math.round((rescue.bossHp + rescue.bossShield) * 100f / Math.max(1L, rescue.bossMaxHp + rescue.bossShieldMax));
                                        v14.noticeTitle = "秘境救援令";
                                        v14.noticeText = rescue.leaderName + "求援 · 总耐久剩" + hpPercent + "%";
                                        // noticeTarget holds the rescue party's code. The
                                        // rescue-join branch, case 24, clears it again after a
                                        // successful join.
                                        v14.noticeTarget = rescue.partyCode;
                                        v14.noticeTimer = 7.0f;
                                        v14.vibrate(18L);
                                    }
                                }
                                // The map-view event is logged only on a successful load on screen
                                // 19.
                                v14.analytics.logEvent("raid_map_view", null);
                            }
                            v14.invalidate();
                        }
                        break;
                    case 21:
                        LobbyState sanqingState = (LobbyState) data;
                        RaidBattleView v15 = view;
                        v15.lobbyBusy = false;
                        if (success && sanqingState != null) {
                            v15.applyLobbyState(sanqingState);
                            v15.lobbyMessage = sanqingState.message;
                            v15.spawnBurst(233.0F, 232.0F, -6297345, 54, 104.0F);
                            v15.vibrate(28L);
                        } else {
                            v15.lobbyMessage = (message == null || message.isEmpty()) ? "共鸣位调整失败" : message;
                        }
                        v15.invalidate();
                        break;
                    // Opening the rift. When the party holds one key or none, keyStep returns to 0
                    // and keyProgress is set to full.
                    case 23:
                        LobbyState keyState = (LobbyState) data;
                        RaidBattleView v16 = view;
                        v16.lobbyBusy = false;
                        if (success && keyState != null) {
                            v16.applyLobbyState(keyState);
                            if (keyState.partyKeyCount <= 1) {
                                v16.keyStep = 0;
                                v16.keyProgress = 1.0f;
                            }
                            v16.lobbyMessage = keyState.message;
                            v16.vibrate(28L);
                        } else {
                            v16.lobbyMessage = (message == null || message.isEmpty()) ? "裂隙开启失败" : message;
                        }
                        v16.invalidate();
                        break;
                    // Rescue join. On success the rescue notice is cleared so it does not show
                    // again, and the view moves to the party screen.
                    case 24:
                        RaidParty rescueParty = (RaidParty) data;
                        RaidBattleView v17 = view;
                        v17.raidBusy = false;
                        v17.raidStatus = message;
                        if (success && rescueParty != null) {
                            v17.currentParty = rescueParty;
                            v17.noticeTarget = "";
                            v17.noticeTimer = 0.0f;
                            v17.screen = 20;
                            v17.analytics.logEvent("raid_rescue_join", null);
                        }
                        v17.invalidate();
                        break;
                    // Party sync. It replaces currentParty on success and leaves the screen as it
                    // is.
                    case 25:
                        RaidParty syncParty = (RaidParty) data;
                        RaidBattleView v18 = view;
                        v18.raidBusy = false;
                        v18.raidStatus = message;
                        if (success && syncParty != null) {
                            v18.currentParty = syncParty;
                        }
                        v18.invalidate();
                        break;
                    case 26:
                        LobbyState tideState = (LobbyState) data;
                        RaidBattleView v19 = view;
                        v19.lobbyBusy = false;
                        if (success && tideState != null) {
                            v19.applyLobbyState(tideState);
                            v19.lobbyMessage = tideState.message;
                            v19.spawnBurst(233.0F, 232.0F, -4879105, 62, 108.0F);
                            v19.vibrate(36L);
                        } else {
                            v19.lobbyMessage = (message == null || message.isEmpty()) ? "道途洗炼失败" : message;
                        }
                        v19.invalidate();
                        break;
                    // Every mode not listed above lands here, and its data is handled as a
                    // spirit-beast party. Only a party whose realmId starts with "beast-" is
                    // entered. A successful reply for any other realm keeps the current party and
                    // shows a beast-specific status.
                    default:
                        RaidParty spiritParty = (RaidParty) data;
                        RaidBattleView v20 = view;
                        v20.beastBusy = false;
                        v20.beastStatus = message;
                        if (success && spiritParty != null && spiritParty.realmId.startsWith("beast-")) {
                            v20.currentParty = spiritParty;
                            v20.partyCode = spiritParty.partyCode;
                            v20.raidBusy = false;
                            v20.screen = 20;
                        } else if (success && spiritParty != null) {
                            v20.beastStatus = "灵兽队伍未加入，请确认已安装插件3.7.6";
                        }
                        v20.invalidate();
                        break;
                }
    }

    /**
     * Stores the text as the hint and redraws. Both branches do the same thing, so the result is
     * the same for every mode.
     */
    public void setHintText(String message) {
                switch (mode) {
                    case 3:
                        RaidBattleView v2 = view;
                        v2.hintText = message;
                        v2.invalidate();
                        break;
                    default:
                        RaidBattleView v = view;
                        v.hintText = message;
                        v.invalidate();
                }
    }

    /**
     * Mode 4 handles the claim of one mail item. Every other mode treats the call as a mailbox
     * refresh that reselects a mail and re-applies the rewards already claimed.
     */
    public void onClaimDone(boolean success, MailItem item, String message) {
                switch (mode) {
                    case 4:
                        RaidBattleView v = view;
                        v.mailBusy = false;
                        // A claim counts only if the returned item is present and marked claimed.
                        // Otherwise the server message, or a default text, is shown.
                        if (success && item != null && item.claimed) {
                            v.selectedMail = item;
                            // A profile embedded in the mail is applied before the reward, so
                            // applyMailReward runs against the updated profile.
                            if (item.profileJson != null) {
                                v.applyProfile(new PlayerProfile(item.profileJson));
                            }
                            // The return value is read as a skin index. It is used only when the
                            // reward type is not "author_bundle", which is checked first.
                            int idx = v.applyMailReward(item, true);
                            // The reward type is checked in a fixed order: author bundle, then
                            // skin index, then equipment fragment, spirit beast or fragment, rare
                            // material, raid attempt, and finally a generic gift.
                            if ("author_bundle".equals(item.rewardType)) {
                                v.mailStatus = item.rewardName.isEmpty() ? "支持作者礼包已领取" : item.rewardName + " · 已领取";
                                v.unlockStatus = v.mailStatus;
                                v.showBanner("支持作者礼包已领取");
                            } else if (idx >= 0) {
                                v.mailStatus = RaidBattleView.skinName(idx) + "已永久领取";
                                v.showBanner("永久皮肤已领取");
                            } else if ("equipment_fragment".equals(item.rewardType)) {
                                v.mailStatus = item.rewardName.isEmpty() ? "装备碎片已领取" : item.rewardName + "已领取";
                                v.unlockStatus = v.mailStatus;
                                v.showBanner("装备碎片已入账");
                            } else if ("spirit_beast".equals(item.rewardType)
                                    || "spirit_fragment".equals(item.rewardType)) {
                                v.mailStatus = item.rewardName + " · 已领取";
                                // A beast reward clears pendingBeast once the gift is credited.
                                v.pendingBeast = null;
                                v.unlockStatus = v.mailStatus;
                                v.showBanner("灵兽赠礼已入账");
                            } else if ("rare_material".equals(item.rewardType)) {
                                v.mailStatus = item.rewardName.isEmpty() ? "稀有材料已领取" : item.rewardName + "已领取";
                                v.unlockStatus = v.mailStatus;
                                v.showBanner("稀有材料已入账");
                            } else if ("raid_attempt".equals(item.rewardType)) {
                                v.mailStatus = "额外讨伐次数+" + item.amount;
                                v.unlockStatus = v.mailStatus;
                                v.showBanner("讨伐次数已入账");
                            } else {
                                v.mailStatus = item.title.isEmpty() ? "礼包已领取" : item.title + "已领取";
                                v.showBanner("礼包已领取");
                            }
                            v.vibrate(42L);
                        } else {
                            v.mailStatus = (message == null || message.isEmpty()) ? "领取失败，请稍后再试" : message;
                        }
                        v.invalidate();
                        break;
                    default:
                        RaidBattleView v2 = view;
                        v2.mailBusy = false;
                        if (success) {
                            // The previous and new mail ids are compared, with an empty string
                            // standing in for none. The list index returns to the top only when a
                            // different mail is selected.
                            String selectedId = v2.selectedMail == null ? "" : v2.selectedMail.id;
                            v2.selectedMail = item;
                            String newId = item == null ? "" : item.id;
                            if (!selectedId.equals(newId)) {
                                v2.mailIndex = 0;
                            }
                            // Keeps the index no higher than the last mail. For example, index 5
                            // with 3 mails becomes 2.
                            v2.mailIndex = Math.min(v2.mailIndex, v2.mailCount() - 1);
                            Mailbox mailbox = v2.mailbox;
                            ArrayList mails;
                            // The item list is copied while holding the mailbox lock, and the loop
                            // then runs on the copy outside the lock. A concurrent change to the
                            // mailbox therefore cannot disturb the iteration, and applyMailReward
                            // is never called under the lock.
                            synchronized (mailbox) {
                                mails = new ArrayList<>((ArrayList) mailbox.items);
                            }
                            // Every claimed mail is re-applied with false, and the selected item
                            // is applied once more after the loop if it is claimed.
                            for (MailItem mail : (ArrayList<MailItem>) mails) {
                                if (mail.claimed) {
                                    v2.applyMailReward(mail, false);
                                }
                            }
                            if (item != null && item.claimed) {
                                v2.applyMailReward(item, false);
                            }
                            // The empty-mailbox text is shown unless the returned item reports
                            // something still claimable.
                            v2.mailStatus = (item != null && item.hasClaimable) ? "" : "暂无可领取邮件";
                        } else if (v2.screen == 24 || v2.screen == 15) {
                            v2.mailStatus = message;
                        }
                        v2.invalidate();
                }
    }

}
