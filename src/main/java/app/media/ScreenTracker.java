/*
 * Logs a Firebase Analytics screen_view event carrying the given screen name, fetching the
 * FirebaseAnalytics instance on the first call and reusing it afterwards.
 */
package app.media;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ScreenTracker {

    public FirebaseAnalytics analytics;

    public void trackScreen(Activity activity, String screenName) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(activity);
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }
}
