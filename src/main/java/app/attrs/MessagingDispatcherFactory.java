/*
 * Builds a new e_2 from the current ChatStore on every get; create only stores the provider, so
 * the store is fetched once per get call, and provideMessagingDispatcher bypasses the provider
 * entirely.
 */
package app.attrs;

import factory.Factory;
import inject.Provider;
import store.ChatStore;

public final class MessagingDispatcherFactory implements Factory<zendesk.classic.messaging.e_2> {
    public final Provider<ChatStore> storeProvider;

    public MessagingDispatcherFactory(Provider<ChatStore> storeProvider) {
        this.storeProvider = storeProvider;
    }

    @Override
    public zendesk.classic.messaging.e_2 get() {
        return provideMessagingDispatcher(storeProvider.get());
    }

    public static MessagingDispatcherFactory create(Provider<ChatStore> storeProvider) {
        return new MessagingDispatcherFactory(storeProvider);
    }

    public static zendesk.classic.messaging.e_2 provideMessagingDispatcher(ChatStore store) {
        return new zendesk.classic.messaging.e_2(store);
    }
}
