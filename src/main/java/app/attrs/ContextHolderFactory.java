/*
 * Builds a new ContextHolder on each get call, taking the Context from the injected provider at
 * that moment; the static helpers let callers create the factory or a holder without an instance.
 */
package app.attrs;

import android.content.Context;

import factory.Factory;
import inject.Provider;

public final class ContextHolderFactory implements Factory<ContextHolder> {
    public final Provider<Context> contextProvider;

    public ContextHolderFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public ContextHolder get() {
        return provideContextHolder(contextProvider.get());
    }

    public static ContextHolderFactory create(Provider<Context> contextProvider) {
        return new ContextHolderFactory(contextProvider);
    }

    public static ContextHolder provideContextHolder(Context context) {
        return new ContextHolder(context);
    }
}
