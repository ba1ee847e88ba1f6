/*
 * Always answers with the shared default Settings from SettingsDefaults.
 */
package settings;

public abstract class SettingsProvider {

    public static Settings getSettings() {
        return SettingsDefaults.getDefaultSettings();
    }
}
