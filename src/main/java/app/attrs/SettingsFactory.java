/*
 * Produces SdkSettings from the provider's Context on each get by calling
 * SettingsModule.buildSettings and passing the result through Preconditions.checkNotNull before
 * returning it.
 */
package app.attrs;

import android.content.Context;

import factory.Factory;
import factory.Preconditions;
import inject.Provider;
import sdk.SdkSettings;

public final class SettingsFactory implements Factory<SdkSettings> {
    public final Provider<Context> contextProvider;

    public SettingsFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public SdkSettings get() {
        return provideSettings(contextProvider.get());
    }

    public static SettingsFactory create(Provider<Context> contextProvider) {
        return new SettingsFactory(contextProvider);
    }

    public static SdkSettings provideSettings(Context context) {
        return Preconditions.checkNotNull(SettingsModule.buildSettings(context));
    }
}
