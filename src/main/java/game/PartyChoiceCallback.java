package game;

import data.GameProgress;
import data.TextUtil;

/** 归墟层的结果回调。kind 0：随机事件选择；1：队伍操作。 */
public final class PartyChoiceCallback implements RequestCallback {
    public final int kind;
    public final RaidBattleView owner;

    public final String action;
    public final Object payload;
    public final boolean flag;

    /**
     * Kind 0 carries the run token in action and the event in payload, and the staleness check
     * compares against both.
     */
    public PartyChoiceCallback(RaidBattleView owner, String runToken, SecretEvent payload, boolean dissolveOnFailure) {
        this.kind = 0;
        this.owner = owner;
        this.action = runToken;
        this.payload = payload;
        this.flag = dissolveOnFailure;
    }

    /**
     * Kind 1 reuses the fields: action holds the operation name and payload holds a String tag,
     * such as an invite code.
     */
    public PartyChoiceCallback(RaidBattleView owner, boolean advance, String action, String tag) {
        this.kind = 1;
        this.owner = owner;
        this.flag = advance;
        this.action = action;
        this.payload = tag;
    }

    @Override
    public final void onResult(boolean ok, Object result, String message) {
        switch (kind) {
            case 0: {
                PactStatus status = (PactStatus) result;
                RaidBattleView o = owner;
                // 过期回调：请求键或当前事件已变化时直接忽略。
                if (!action.equals(o.runToken)
                        || o.secretEvent != payload) {
                    break;
                }
                // secretSyncPending is cleared only for a current request, so a stale reply cannot
                // unlock a newer one.
                o.secretSyncPending = false;
                // The event may have been closed while the request was in flight, and then nothing
                // is applied.
                if (!o.secretEventActive || o.secretEvent != payload) break;
                // 未同步成功：允许兜底时按自行消散处理，否则报错可重试。
                if (!ok || status == null || !status.resolved) {
                    if (flag) {
                        o.bannerText = TextUtil.concat(new StringBuilder("剑友未作选择 · 【"),
                                ((SecretEvent) this.payload).name, "】自行消散");
                        o.bannerTime = 4.5f;
                        // This is the fallback path, which resolves the event as declined with
                        // choice 0 and marks it as decided by a peer.
                        o.applySecretChoice(false, 0, true);
                    } else {
                        o.showSecretError(message == null || message.isEmpty() ? "选择未同步，请重试" : message);
                    }
                    o.invalidate();
                    break;
                }
                if (status.yinYangComplete) {
                    o.yinYangComplete = true;
                }
                // A choice not made by this player counts as a peer's. The tip is shown only when
                // the server gave that peer's name.
                final boolean peerResolved = !status.resolvedBySelf;
                if (peerResolved
                        && !status.resolvedByName.isEmpty()) {
                    o.bannerText = TextUtil.concat(new StringBuilder("剑友「").append(status.resolvedByName)
                            .append("」为队伍决定了【"), ((SecretEvent) this.payload).name, "】");
                    o.bannerTime = 4.5f;
                }
                o.applySecretChoice(status.accepted, status.choice, peerResolved);
                o.invalidate();
                break;
            }
            default:
                RaidParty party = (RaidParty) result;
                RaidBattleView o = owner;
                o.raidBusy = false;
                // raidStatus takes the message even on success, and may become null.
                o.raidStatus = message;
                if (ok && party != null) o.currentParty = party;
                // Screen 20 is entered only on success with advance set. A failure stays on the
                // current screen.
                if (ok && flag) o.screen = 20;
                if (ok && "battle_invite".equals(action)) {
                    o.inviteCode = payload == null ? "" : (String) payload;
                    o.inviteLabel = o.inviteCode;
                    o.inviteAlpha = 0.35f;
                }
                // 结契成功后刷新本地结契
                if (ok && "bond".equals(action)) {
                    GameProgress p = o.progress;
                    final String nickname = p.getNickname();
                    final String title = o.titleName();
                    // After a successful bond the season is refreshed under the player's name and
                    // title, so local state follows the server.
                    o.raidClient.sendMapUpdate(nickname, title,
                            new RaidResultHandler(o, 0));
                }
                o.invalidate();
                break;
        }
    }
}
