/*
 * Produces an SmsBatchRestorer by passing a Context, a FileRepository and a BackupListener to
 * RestoreModule.provideSmsRestorer. Each dependency comes from a provider held since construction
 * and is fetched again on every get(). Whether instances are shared therefore depends on those
 * providers. create merely calls the constructor.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.calllog.SmsBatchRestorer;

public final class ContextRepositoryFactory implements Factory<SmsBatchRestorer> {
    private final RestoreModule module;

    private final Provider<Context> contextProvider;

    /**
     * Supplies the FileRepository, passed second to provideSmsRestorer.
     */
    private final Provider<FileRepository> bridgeProvider;

    private final Provider<BackupListener> listenerProvider;

    public ContextRepositoryFactory(
            RestoreModule module,
            Provider<Context> contextProvider,
            Provider<FileRepository> bridgeProvider,
            Provider<BackupListener> listenerProvider) {
        // The asserts are active only under -ea; a null that slips past them surfaces as a
        // NullPointerException inside get().
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert bridgeProvider != null;
        this.bridgeProvider = bridgeProvider;
        assert listenerProvider != null;
        this.listenerProvider = listenerProvider;
    }

    @Override
    public SmsBatchRestorer get() {
        // Fetch order is Context, FileRepository, then BackupListener, matching
        // provideSmsRestorer's parameters. A null result turns into a NullPointerException
        // carrying the message below.
        return Preconditions.checkNotNull(
                module.provideSmsRestorer(
                        contextProvider.get(), bridgeProvider.get(), listenerProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<SmsBatchRestorer> create(
            RestoreModule module,
            Provider<Context> contextProvider,
            Provider<FileRepository> bridgeProvider,
            Provider<BackupListener> listenerProvider) {
        return new ContextRepositoryFactory(module, contextProvider, bridgeProvider, listenerProvider);
    }
}
