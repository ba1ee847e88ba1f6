/*
 * Holds one shared Settings built from five Values.empty() entries and false, returned by every
 * getDefaultSettings call.
 */
package settings;

import util.Values;

public abstract class SettingsDefaults {

    public static final Settings DEFAULT_SETTINGS = new SettingsImpl(
            Values.empty(),
            Values.empty(),
            Values.empty(),
            Values.empty(),
            Values.empty(),
            false
    );

    public static Settings getDefaultSettings() {
        return DEFAULT_SETTINGS;
    }
}
