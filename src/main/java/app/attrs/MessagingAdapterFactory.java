/*
 * Builds a new k_2 on each get from four providers: Resources, a raw List, an h_2 handler and a
 * MessageLog, each fetched when get runs. create only wraps the providers. provideAdapter takes
 * the log as Object and casts it to MessageLog, so a value of any other type fails with
 * ClassCastException.
 */
package app.attrs;

import android.content.res.Resources;

import java.util.List;

import factory.Factory;
import inject.Provider;

public final class MessagingAdapterFactory implements Factory<zendesk.classic.messaging.k_2> {
    public final Provider<Resources> resourcesProvider;

    /**
     * Raw List, so element types go unchecked here; whoever binds this provider decides what it
     * holds.
     */
    public final Provider<List> listProvider;

    public final Provider<zendesk.classic.messaging.h_2> handlerProvider;

    public final Provider<MessageLog> messageLogProvider;

    public MessagingAdapterFactory(Provider<Resources> resourcesProvider,
                                   Provider<List> listProvider,
                                   Provider<zendesk.classic.messaging.h_2> handlerProvider,
                                   Provider<MessageLog> messageLogProvider) {
        this.resourcesProvider = resourcesProvider;
        this.listProvider = listProvider;
        this.handlerProvider = handlerProvider;
        this.messageLogProvider = messageLogProvider;
    }

    @Override
    public zendesk.classic.messaging.k_2 get() {
        // Java evaluates arguments left to right, so the providers are read in the order
        // resources, list, handler, log.
        return provideAdapter(resourcesProvider.get(), listProvider.get(), handlerProvider.get(), messageLogProvider.get());
    }

    public static MessagingAdapterFactory create(Provider<Resources> resourcesProvider,
                                                 Provider<List> listProvider,
                                                 Provider<zendesk.classic.messaging.h_2> handlerProvider,
                                                 Provider<MessageLog> messageLogProvider) {
        return new MessagingAdapterFactory(resourcesProvider, listProvider, handlerProvider, messageLogProvider);
    }

    public static zendesk.classic.messaging.k_2 provideAdapter(Resources resources,
                                     List messages, zendesk.classic.messaging.h_2 handler,
                                     Object messageLog) {
        return new zendesk.classic.messaging.k_2(resources, messages, handler, (MessageLog) messageLog);
    }
}
