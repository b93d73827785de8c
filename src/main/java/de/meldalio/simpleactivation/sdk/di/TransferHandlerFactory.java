/*
 * Builds a TransferWriter from six provider-supplied dependencies: BackupListener, FileRepository,
 * SizeProvider, TaskManager2, Pausable and AppSettings, in that order. The factory keeps the
 * providers from construction and asks all six again on each get() before calling the module, so
 * nothing produced is cached here. create is a direct forward to the constructor.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.account.Pausable;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

/**
 * Supplies TransferWriter through BusinessModule2.provideChunkService. Its inputs are the
 * TransferManagerFactory set minus PersisterFacade and FileCleaner, in a different order.
 */
public final class TransferHandlerFactory implements Factory<TransferWriter> {
    private final BusinessModule2 module;

    private final Provider<BackupListener> listenerProvider;

    /**
     * Supplies FileRepository, the second argument to provideChunkService.
     */
    private final Provider<FileRepository> managerProvider;

    /**
     * Supplies the SizeProvider, passed third.
     */
    private final Provider<SizeProvider> providerProvider;

    /**
     * Supplies TaskManager2; the suffix separates it from managerProvider, which supplies
     * FileRepository.
     */
    private final Provider<TaskManager2> managerProvider2;

    private final Provider<Pausable> pausableProvider;

    /**
     * Supplies AppSettings, the final argument.
     */
    private final Provider<AppSettings> repositoryProvider;

    public TransferHandlerFactory(
            BusinessModule2 module,
            Provider<BackupListener> listenerProvider,
            Provider<FileRepository> managerProvider,
            Provider<SizeProvider> providerProvider,
            Provider<TaskManager2> managerProvider2,
            Provider<Pausable> pausableProvider,
            Provider<AppSettings> repositoryProvider
    ) {
        // These asserts are active only under -ea; a null provider otherwise reaches get() and
        // fails there.
        assert module != null;
        this.module = module;
        assert listenerProvider != null;
        this.listenerProvider = listenerProvider;
        assert managerProvider != null;
        this.managerProvider = managerProvider;
        assert providerProvider != null;
        this.providerProvider = providerProvider;
        assert managerProvider2 != null;
        this.managerProvider2 = managerProvider2;
        assert pausableProvider != null;
        this.pausableProvider = pausableProvider;
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public TransferWriter get() {
        // AppSettings comes last here, whereas TransferManagerFactory passes it third. Each
        // factory follows its own module method's parameter list, so changing one order does not
        // require changing the other. A null result becomes a NullPointerException with the
        // message below.
        return Preconditions.checkNotNull(
                module.provideChunkService(
                        listenerProvider.get(),
                        managerProvider.get(),
                        providerProvider.get(),
                        managerProvider2.get(),
                        pausableProvider.get(),
                        repositoryProvider.get()
                ),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Performs nothing beyond the constructor, so its only validation is the assert-based checks
     * there.
     */
    public static Factory<TransferWriter> create(
            BusinessModule2 module,
            Provider<BackupListener> listenerProvider,
            Provider<FileRepository> managerProvider,
            Provider<SizeProvider> providerProvider,
            Provider<TaskManager2> managerProvider2,
            Provider<Pausable> pausableProvider,
            Provider<AppSettings> repositoryProvider) {
        return new TransferHandlerFactory(module, listenerProvider, managerProvider, providerProvider, managerProvider2, pausableProvider, repositoryProvider);
    }
}
