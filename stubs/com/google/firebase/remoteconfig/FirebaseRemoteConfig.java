// Local stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase is not served by
// any registry). There is no console here: the template a fetch brings is the one a test publishes
// with setTestTemplate (none by default). A fetch activates it and answers true when that changed the
// active values, false otherwise; a key with no active value answers "" as the real service does for
// a key with no value and no default, and the callers then keep their own built-in defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static final Map<String, String> published = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** Test hook: the template the next fetch brings (null or empty: none). */
    public static synchronized void setTestTemplate(Map<String, String> template) {
        published.clear();
        if (template != null) published.putAll(template);
        instance.active.clear();
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        synchronized (FirebaseRemoteConfig.class) {
            boolean changed = !published.equals(active);
            active.clear();
            active.putAll(published);
            return Tasks.forResult(changed);
        }
    }

    public String getString(String key) {
        synchronized (FirebaseRemoteConfig.class) {
            String value = active.get(key);
            return value == null ? "" : value;
        }
    }
}
