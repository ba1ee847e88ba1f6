package app.media;

import android.content.Context;

import com.norvotix.utils.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the free plan of the remote config ("Subscription" section): whether it is on for this app,
 * how many free uses it gives and which course it covers.
 */
public class PlanProbe {

    /** The free plan is on: the "free_plan" switch of the remote config. */
    public boolean isActive(Context context) {
        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Subscription");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("free_plan")) {
                        return jObj.getBoolean("free_plan");
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }
        return false;
    }

    /** The onboarding may take the course from the free plan (and skip the language screen). */
    public boolean isEligible(Context context) {
        return isActive(context);
    }

    /** The number of free uses; 0 (none) unless the remote config gives "free_limit". */
    public int getFreeLimit(Context context) {
        if (context != null) {
            String jsonBudget = AppPreferences.getRemoteConfigJson(context, "Subscription");
            if (jsonBudget != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonBudget);

                    if (!jObj.isNull("free_limit")) {
                        return jObj.getInt("free_limit");
                    }

                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }
        return 0;
    }

    /** The course the free plan covers for a stored course: the plan covers the course itself. */
    public int resolve(int courseId) {
        return courseId;
    }
}
