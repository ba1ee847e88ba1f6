package analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sets analytics user properties (such as "ch", the child flag) through Firebase Analytics.
 */
public class AnalyticsLogger {

    public void setUserProperty(Context context, String name, int value) {
        FirebaseAnalytics.getInstance(context).setUserProperty(name, String.valueOf(value));
    }
}
