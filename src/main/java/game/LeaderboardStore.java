package game;

/** Rules for the leaderboard nickname. */
public final class LeaderboardStore {

    // Returns null for a valid name, else the message to show.
    public static String validateNickname(String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            return "昵称不能为空";
        }
        // length counts UTF-16 units: twelve Chinese characters pass, while an emoji counts as
        // two.
        if (trimmed.length() > 12) {
            return "昵称最多12个字";
        }
        return null;
    }
}
