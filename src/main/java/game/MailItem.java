package game;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One mail of the raid-mail reply. The reply itself is the selected mail, with the player's profile,
 * whether any mail is still claimable, and the whole mailbox in mails.
 */
public final class MailItem {
    public final String id;
    public final boolean claimed;
    public final JSONObject profileJson;
    public final String rewardType;
    public final String rewardName;
    public final int amount;
    public final String title;
    public final boolean hasClaimable;
    public final ArrayList<MailItem> mails = new ArrayList<>();

    public MailItem(JSONObject json) {
        this.id = json.optString("id", "");
        this.claimed = json.optBoolean("claimed", false);
        // null when the reply has no profile.
        this.profileJson = json.optJSONObject("profile");
        this.rewardType = json.optString("reward_type", "");
        this.rewardName = json.optString("reward_name", "");
        // Never negative.
        this.amount = Math.max(0, json.optInt("amount", 0));
        this.title = json.optString("title", "");
        this.hasClaimable = json.optBoolean("has_claimable", false);
        // Each entry is parsed by this same constructor. Entries that are not objects are skipped.
        JSONArray array = json.optJSONArray("mails");
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) mails.add(new MailItem(array.optJSONObject(i)));
        }
    }
}
