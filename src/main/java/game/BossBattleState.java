/*
 * Turns one JSON reply into an immutable snapshot of a boss event: battle timing and round
 * results, the player's rank and a ranking list, boss health, reward eligibility, repeat-reward
 * counters, a list of live units and a run token. Every field is set in the constructor from
 * optional keys, so a missing key falls back to a default, and most numbers are clamped so they
 * are never negative. The ranking and live arrays are filled one element at a time, with each
 * object item becoming a RankingEntry or a UnitInfo.
 */
package game;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.IntOptions;

public final class BossBattleState {
    public final boolean battleExpired;
    public final long roundDamage;
    public final int personalRank;
    public final int rankCount;
    public final ArrayList<RankingEntry> ranking = new ArrayList<RankingEntry>();
    public final int roundNumber;
    public final boolean roundFinished;
    public final int submittedDamage;
    public final boolean visible;
    public final boolean active;
    public final long startsAt;
    public final long endsAt;
    public final String bossName;
    public final long bossHp;
    public final long bossMaxHp;
    public final boolean killed;
    public final boolean mailAvailable;
    public final boolean repeatRewardUnlocked;
    public final int repeatRewardLimit;
    public final int repeatRewardCount;
    public final int repeatRewardRemaining;
    public final String repeatRewardLast;
    public final ArrayList<UnitInfo> liveList = new ArrayList<UnitInfo>();
    public final String runToken;

    /**
     * Keys are read in a fixed order, and the order matters: repeatRewardLimit must be set before
     * the count and remaining values, because both are bounded by it.
     */
    public BossBattleState(JSONObject data) {
        data.optInt("battle_remaining", 300);
        battleExpired = data.optBoolean("battle_expired", false);
        roundDamage = Math.max(0, data.optLong("round_damage", 0));
        personalRank = Math.max(0, data.optInt("personal_rank", 0));
        rankCount = Math.max(0, data.optInt("rank_count", 0));
        JSONArray board = data.optJSONArray("ranking");
        // A missing or non-array ranking key leaves the list empty. Items that are not objects are
        // skipped, so positions in the list can differ from the JSON indices.
        if (board != null) {
            for (int i = 0; i < board.length(); i++) {
                JSONObject item = board.optJSONObject(i);
                if (item != null) ranking.add(new RankingEntry(item));
            }
        }
        roundNumber = data.optInt("round_number", 1);
        roundFinished = data.optBoolean("round_finished", false);
        submittedDamage = data.optInt("submitted_damage", 0);
        visible = data.optBoolean("visible", false);
        active = data.optBoolean("active", false);
        // The server sends times in seconds, and they are stored in milliseconds after negatives
        // are clamped to 0. For example, 90 becomes 90000.
        startsAt = Math.max(0, data.optLong("starts_at", 0)) * 1000L;
        endsAt = Math.max(0, data.optLong("ends_at", 0)) * 1000L;
        data.optString("day_key", "");
        bossName = data.optString("boss_name", "望月天狼");
        bossHp = Math.max(0, data.optLong("boss_hp", 0));
        // Floored at 1, so a ratio of bossHp to bossMaxHp never divides by zero.
        bossMaxHp = Math.max(1, data.optLong("boss_max_hp", 1));
        killed = data.optBoolean("killed", false);
        data.optString("phase", "idle");
        Math.max(0, Math.min(1000, data.optInt("progress", 0)));
        Math.max(0, Math.min(100, data.optInt("hp", 100)));
        Math.max(0, data.optLong("personal_damage", 0));
        // Falls back to reward_eligible when mail_available is absent, and to false when both keys
        // are absent.
        mailAvailable = data.optBoolean("mail_available",
                data.optBoolean("reward_eligible", false));
        repeatRewardUnlocked = data.optBoolean("repeat_reward_unlocked", false);
        repeatRewardLimit = Math.max(1, data.optInt("repeat_reward_limit", 3));
        repeatRewardCount = IntOptions.optClamped(
                data, "repeat_reward_count", 0, repeatRewardLimit, 0);
        // When no explicit value is sent, remaining is derived as limit minus count. Either way
        // the result is clamped to the range 0 to limit. With a limit of 3 and a count of 1 it
        // becomes 2, and a sent value of 5 becomes 3.
        repeatRewardRemaining = Math.max(0, Math.min(repeatRewardLimit,
                data.optInt("repeat_reward_remaining",
                        repeatRewardLimit - repeatRewardCount)));
        repeatRewardLast = data.optString("repeat_reward_last", "");
        runToken = data.optString("run_token", "");
        JSONArray liveArray = data.optJSONArray("live");
        if (liveArray != null) {
            for (int i = 0; i < liveArray.length(); i++) {
                JSONObject item = liveArray.optJSONObject(i);
                if (item != null) liveList.add(new UnitInfo(item));
            }
        }
    }
}
