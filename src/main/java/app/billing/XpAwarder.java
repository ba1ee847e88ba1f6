package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.stars.StarItem;

/**
 * Experience of the alphabet rules games, per course: a finished game adds its stars (progress,
 * the sum over the rule items) to the course's experience, and each rule item keeps the best
 * stars it got. Stored in the preferences file "rules_experience".
 */
public class XpAwarder {

    public static final String PREFS = "rules_experience";

    public void awardXp(Context context, ArrayList<StarItem> starItems, float progress, ArrayList<AbstractActivity.WordState> wordEntries) {
        if (context == null) return;
        int courseId = AppUtils.getOrCreateStoredValue(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("xp_" + courseId, prefs.getInt("xp_" + courseId, 0) + Math.round(progress));
        if (starItems != null) {
            for (StarItem item : starItems) {
                String key = "stars_" + courseId + "_" + item.getItemId();
                editor.putInt(key, Math.max(prefs.getInt(key, 0), item.getStars()));
            }
        }
        editor.apply();
    }
}
