/*
 * Builds a UriTaskResolver on each get from the current MediaFileResolver and ExecutorService
 * providers, leaving construction to MessagingModule.createResolver and passing its result through
 * Preconditions.checkNotNull.
 */
package app.attrs;

import java.util.concurrent.ExecutorService;

import factory.Factory;
import factory.Preconditions;
import inject.Provider;
import zendesk.core.MediaFileResolver;

public final class UriTaskResolverFactory implements Factory<UriTaskResolver> {
    public final Provider<MediaFileResolver> resolverProvider;

    public final Provider<ExecutorService> executorProvider;

    public UriTaskResolverFactory(Provider<MediaFileResolver> resolverProvider,
                                  Provider<ExecutorService> executorProvider) {
        this.resolverProvider = resolverProvider;
        this.executorProvider = executorProvider;
    }

    @Override
    public UriTaskResolver get() {
        // Both dependencies are fetched before createResolver is called, so a provider that throws
        // stops get before any resolver is built.
        return provideUriTaskResolver(resolverProvider.get(), executorProvider.get());
    }

    public static UriTaskResolverFactory create(Provider<MediaFileResolver> resolverProvider,
                                                Provider<ExecutorService> executorProvider) {
        return new UriTaskResolverFactory(resolverProvider, executorProvider);
    }

    public static UriTaskResolver provideUriTaskResolver(MediaFileResolver resolver,
                                                         ExecutorService executor) {
        return Preconditions.checkNotNull(MessagingModule.createResolver(resolver, executor));
    }
}
