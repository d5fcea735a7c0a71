package game;

/** 归墟队伍的结果回调。kind 0：同步队伍与资料；其余：建立队伍。 */
public final class ActionCallback implements RequestCallback {
    public final int kind;
    public final RaidBattleView owner;
    public final boolean flag;

    public ActionCallback(int kind, RaidBattleView owner, boolean flag) {
        this.kind = kind;
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void onResult(boolean ok, Object result, String message) {
        switch (kind) {
            case 0: {
                // Kind 0 expects a BattleResult. Party and profile are replaced only on success
                // with a non-null result.
                BattleResult battleResult = (BattleResult) result;
                RaidBattleView o = owner;
                if (ok && battleResult != null) {
                    o.currentParty = battleResult.party;
                    o.applyProfile(battleResult.profile);
                }
                // The run token is cleared on every result, so any callback still waiting on the
                // old token is ignored from then on.
                o.runToken = "";
                // The status is blank on success or when there is no message. Otherwise it shows
                // the server message.
                o.showStatus(ok || message == null ? "" : message, flag);
                break;
            }
            default: {
                RaidParty party = (RaidParty) result;
                RaidBattleView o = owner;
                // raidBusy is released before the outcome is checked, so the view can accept input
                // again even after a failure.
                o.raidBusy = false;
                if (ok && party != null) {
                    o.currentParty = party;
                    o.raidStatus = flag ? "归墟召集令已发布 · 等待剑修响应" : "私人房间已建立 · 点击房间号复制给剑友";
                    o.screen = 20;
                    o.analytics.logEvent(flag ? "guixu_public_rally_create" : "guixu_private_room_create", null);
                    // Only a successful creation enters screen 20 and pulses. A failure leaves the
                    // screen unchanged and only sets guixuJoinError.
                    o.vibrate(24L);
                } else {
                    o.guixuJoinError = message == null || message.isEmpty() ? "归墟队伍建立失败" : message;
                }
                o.invalidate();
                break;
            }
        }
    }
}
