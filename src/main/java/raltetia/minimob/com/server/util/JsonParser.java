package raltetia.minimob.com.server.util;

import raltetia.minimob.com.model.DailyReward;
import raltetia.minimob.com.model.Retention;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses the offer wall server's answers. They run inside Volley listeners, so nothing here throws:
 * a missing list gives an empty result and a missing field its default.
 */
public class JsonParser {

    /**
     * {"retentions": [{"pkg_id", "title", "credits", "click_id"}, ...]}
     */
    public static ArrayList<Retention> parseRetentions(JSONObject response) {
        ArrayList<Retention> retentions = new ArrayList<>();
        JSONArray items = response.optJSONArray("retentions");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            retentions.add(new Retention(item.optString("pkg_id"), item.optString("title"),
                    item.optString("credits"), item.optString("click_id")));
        }
        return retentions;
    }

    /**
     * {"rewards": [{"credits": int, "consumed": boolean, "available_at": epoch ms or -1}, ...]}, in
     * day order.
     */
    public static ArrayList<DailyReward> parseDailyRewards(JSONObject response) {
        ArrayList<DailyReward> rewards = new ArrayList<>();
        JSONArray items = response.optJSONArray("rewards");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            DailyReward reward = new DailyReward();
            reward.mCredits = item.optInt("credits");
            reward.mConsumed = item.optBoolean("consumed");
            reward.mAvailableAt = item.optLong("available_at", -1);
            rewards.add(reward);
        }
        return rewards;
    }
}
