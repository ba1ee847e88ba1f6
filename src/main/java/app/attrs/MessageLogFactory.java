/*
 * Builds a new MessageLog on each get, fetching the store from the provider every time.
 * provideMessageLog accepts Object and casts it, so anything but an i_2 throws ClassCastException,
 * while null passes the cast.
 */
package app.attrs;

import factory.Factory;
import inject.Provider;

public final class MessageLogFactory implements Factory<MessageLog> {
    public final Provider<zendesk.classic.messaging.i_2> provider;

    public MessageLogFactory(Provider<zendesk.classic.messaging.i_2> provider) {
        this.provider = provider;
    }

    @Override
    public MessageLog get() {
        return provideMessageLog(provider.get());
    }

    public static MessageLogFactory create(Provider<zendesk.classic.messaging.i_2> provider) {
        return new MessageLogFactory(provider);
    }

    public static MessageLog provideMessageLog(Object store) {
        return new MessageLog((zendesk.classic.messaging.i_2) store);
    }
}
