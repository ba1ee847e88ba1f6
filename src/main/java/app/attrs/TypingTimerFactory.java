/*
 * Builds a new TypingTimer on each get, pulling the listener, Handler and e_2 source from their
 * providers at call time in that order. Every get yields a separate timer with its own scheduled
 * flag, so sharing one debounce state means keeping and reusing a single instance rather than
 * calling get again.
 */
package app.attrs;

import android.os.Handler;

import factory.Factory;
import inject.Provider;

public final class TypingTimerFactory implements Factory<TypingTimer> {
    public final Provider<MessageListener> listenerProvider;

    public final Provider<Handler> handlerProvider;

    /**
     * Named for state, but the value it supplies becomes the TypingTimer's event source.
     */
    public final Provider<zendesk.classic.messaging.e_2> stateProvider;

    public TypingTimerFactory(Provider<MessageListener> listenerProvider,
                              Provider<Handler> handlerProvider,
                              Provider<zendesk.classic.messaging.e_2> stateProvider) {
        this.listenerProvider = listenerProvider;
        this.handlerProvider = handlerProvider;
        this.stateProvider = stateProvider;
    }

    @Override
    public TypingTimer get() {
        return provideTypingTimer(listenerProvider.get(), handlerProvider.get(), stateProvider.get());
    }

    public static TypingTimerFactory create(Provider<MessageListener> listenerProvider,
                                            Provider<Handler> handlerProvider,
                                            Provider<zendesk.classic.messaging.e_2> stateProvider) {
        return new TypingTimerFactory(listenerProvider, handlerProvider, stateProvider);
    }

    public static TypingTimer provideTypingTimer(MessageListener listener, Handler handler,
                                                 zendesk.classic.messaging.e_2 source) {
        return new TypingTimer(listener, handler, source);
    }
}
