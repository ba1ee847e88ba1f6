/*
 * Static helpers that build fresh SdkSettings from a Context with a default builder and return
 * that Context's Resources.
 */
package app.attrs;

import android.content.Context;
import android.content.res.Resources;

import sdk.SdkSettings;

public abstract class SettingsModule {

    public static SdkSettings buildSettings(Context context) {
        return new SdkSettings.Builder(context).build();
    }

    public static Resources getAppResources(Context context) {
        return context.getResources();
    }
}
