/*
 * Applies a lobby-state refresh on screen 25 and announces what changed since the request began.
 * The key mask and secret flag captured beforehand are compared with the new state. A reward
 * message takes precedence, then a newly arrived key, then the secret gate opening.
 */
package game;

import data.TextUtil;

import java.util.ArrayList;

public final class RaidRewardCallback implements RequestCallback {
    public final RaidBattleView view;
    public final int previousKeyMask;
    public final boolean secretWasAvailable;

    public RaidRewardCallback(int previousKeyMask, RaidBattleView view, boolean secretWasAvailable) {
        this.view = view;
        this.previousKeyMask = previousKeyMask;
        this.secretWasAvailable = secretWasAvailable;
    }

    @Override
    public final void onResult(boolean success, Object data, String message) {
        LobbyState s = (LobbyState) data;
        RaidBattleView v = view;
        // The refresh is dropped unless the view is still on screen 25 and no lobby or raid action
        // is in flight.
        if (success && s != null && v.screen == 25 && !v.lobbyBusy && !v.raidBusy) {
            v.applyLobbyState(s);
            // A reply counts as a reward if it carries reward text, or if its message contains a
            // specific marker phrase.
            boolean rewarded = !s.reward.isEmpty() || (!s.message.isEmpty() && s.message.contains("补发"));
            if (rewarded) {
                v.lobbyMessage = s.reward.isEmpty() ? s.message : s.message + "\n获得：" + s.reward;
                v.spawnBurst(233.0F, 225.0F, -10869, 74, 120.0F);
                v.vibrate(34L);
            }
            // Keys that arrived since the previous state.
            int n = s.partyKeyMask & ~previousKeyMask;
            if (n != 0 && !rewarded) {
                // The lowest new bit picks the key slot. For example, a previous mask 0b001 and
                // new mask 0b111 give n = 0b110, so the slot is 1; any n without bits 0 or 1 maps
                // to slot 2.
                int idx = (n & 1) != 0 ? 0 : (n & 2) != 0 ? 1 : 2;
                ArrayList names = s.keyOwners;
                String name = idx < names.size() ? (String) names.get(idx) : "剑友";
                ArrayList keys = s.keyNames;
                String item = idx < keys.size() ? (String) keys.get(idx) : "秘钥";
                v.lobbyMessage = TextUtil.concat(new StringBuilder("剑友「")
                        .append(name.isEmpty() ? "无名剑修" : name).append("」带回").append(item)
                        .append(" · 队伍"), s.partyKeyCount, "/3");
            }
            // The gate-open announcement shows only when the secret was not available before.
            if (!secretWasAvailable && s.secretAvailable && !rewarded) {
                v.lobbyMessage = "三路秘钥已经集齐\n【三才秘门】已向全队开启！";
                v.spawnBurst(233.0F, 225.0F, -11409, 86, 132.0F);
                v.vibrate(36L);
            }
            v.invalidate();
        }
    }
}
