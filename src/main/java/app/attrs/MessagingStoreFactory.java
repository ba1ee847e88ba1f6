/*
 * Builds a new i_2 from a Context and a settings value on each get, fetching both from their
 * providers at call time.
 */
package app.attrs;

import android.content.Context;

import factory.Factory;
import inject.Provider;

public final class MessagingStoreFactory implements Factory<zendesk.classic.messaging.i_2> {
    public final Provider<Context> contextProvider;

    /**
     * Typed as Object, yet provideMessagingStore casts the value to ContextHolder, so this
     * provider must supply a ContextHolder or null; any other value makes get throw
     * ClassCastException.
     */
    public final Provider<Object> settingsProvider;

    public MessagingStoreFactory(Provider<Context> contextProvider,
                                 Provider<Object> settingsProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public zendesk.classic.messaging.i_2 get() {
        return provideMessagingStore(contextProvider.get(), settingsProvider.get());
    }

    public static MessagingStoreFactory create(Provider<Context> contextProvider,
                                               Provider<Object> settingsProvider) {
        return new MessagingStoreFactory(contextProvider, settingsProvider);
    }

    public static zendesk.classic.messaging.i_2 provideMessagingStore(Context context, Object settings) {
        return new zendesk.classic.messaging.i_2(context, (ContextHolder) settings);
    }
}
