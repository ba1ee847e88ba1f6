/*
 * Builds a new MessageObserver on each get, reading the activity, view and store from their
 * providers in that order at call time. create only wraps the providers, so no dependency is
 * fetched until get runs. The static provideMessageObserver builds an observer directly from given
 * values, with no factory needed.
 */
package app.attrs;

import activities.BaseActivity;
import factory.Factory;
import inject.Provider;
import store.ChatStore;

public final class MessageObserverFactory implements Factory<MessageObserver> {
    public final Provider<BaseActivity> connectionProvider;

    public final Provider<zendesk.classic.messaging.l_2> viewProvider;

    public final Provider<ChatStore> storeProvider;

    public MessageObserverFactory(Provider<BaseActivity> connectionProvider,
                                  Provider<zendesk.classic.messaging.l_2> viewProvider,
                                  Provider<ChatStore> storeProvider) {
        this.connectionProvider = connectionProvider;
        this.viewProvider = viewProvider;
        this.storeProvider = storeProvider;
    }

    @Override
    public MessageObserver get() {
        // Each call asks every provider anew; if a provider returns a fresh object each time, two
        // observers won't share it.
        return provideMessageObserver(connectionProvider.get(), viewProvider.get(), storeProvider.get());
    }

    public static MessageObserverFactory create(Provider<BaseActivity> connectionProvider,
                                                Provider<zendesk.classic.messaging.l_2> viewProvider,
                                                Provider<ChatStore> storeProvider) {
        return new MessageObserverFactory(connectionProvider, viewProvider, storeProvider);
    }

    public static MessageObserver provideMessageObserver(BaseActivity connection,
                                                         zendesk.classic.messaging.l_2 view, ChatStore store) {
        return new MessageObserver(connection, view, store);
    }
}
