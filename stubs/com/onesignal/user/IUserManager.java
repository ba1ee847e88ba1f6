// Stand-in for the OneSignal push-notification SDK (com.onesignal:OneSignal, v5 API): the current
// user's tags, kept in memory.
package com.onesignal.user;

import java.util.HashMap;
import java.util.Map;

public class IUserManager {
    private final Map<String, String> tags = new HashMap<>();

    public synchronized void addTag(String key, String value) {
        tags.put(key, value);
    }

    public synchronized Map<String, String> getTags() {
        return new HashMap<>(tags);
    }
}
