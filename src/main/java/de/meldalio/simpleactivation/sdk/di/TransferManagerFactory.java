/*
 * Builds a TransferProtocol from BackupListener, FileRepository, AppSettings, PersisterFacade,
 * SizeProvider, TaskManager2, Pausable and FileCleaner. It keeps only the providers, never the
 * objects they produce, so whether a TransferProtocol or any of its parts is reused is decided by
 * those providers and by the module. create is a thin static forward to the constructor, adding no
 * validation of its own.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.account.Pausable;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol;
import de.meldalio.simpleactivation.sdk.network.FileCleaner;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.backup.SizeProvider;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade;

/**
 * Supplies TransferProtocol via BusinessModule2.provideTransferService from eight providers,
 * requesting each of them again on every get().
 */
public final class TransferManagerFactory implements Factory<TransferProtocol> {
    /**
     * Module whose provideTransferService performs the construction; this class only gathers its
     * arguments.
     */
    private final BusinessModule2 module;

    private final Provider<BackupListener> listenerProvider;

    /**
     * Supplies FileRepository, passed second.
     */
    private final Provider<FileRepository> managerProvider;

    private final Provider<AppSettings> repositoryProvider;

    /**
     * Supplies PersisterFacade, passed fourth, directly after AppSettings.
     */
    private final Provider<PersisterFacade> facadeProvider;

    /**
     * Supplies the SizeProvider, passed fifth.
     */
    private final Provider<SizeProvider> providerProvider;

    /**
     * Supplies TaskManager2; the suffix only separates it from managerProvider, which yields
     * FileRepository.
     */
    private final Provider<TaskManager2> managerProvider2;

    private final Provider<Pausable> pausableProvider;

    /**
     * Supplies the FileCleaner, the last argument to provideTransferService.
     */
    private final Provider<FileCleaner> cleanerProvider;

    public TransferManagerFactory(
            BusinessModule2 module,
            Provider<BackupListener> listenerProvider,
            Provider<FileRepository> managerProvider,
            Provider<AppSettings> repositoryProvider,
            Provider<PersisterFacade> facadeProvider,
            Provider<SizeProvider> providerProvider,
            Provider<TaskManager2> managerProvider2,
            Provider<Pausable> pausableProvider,
            Provider<FileCleaner> cleanerProvider
    ) {
        // Each assert checks only when assertions are enabled. Without them, a null provider is
        // stored and fails with NullPointerException when get() calls it.
        assert module != null;
        this.module = module;
        assert listenerProvider != null;
        this.listenerProvider = listenerProvider;
        assert managerProvider != null;
        this.managerProvider = managerProvider;
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
        assert facadeProvider != null;
        this.facadeProvider = facadeProvider;
        assert providerProvider != null;
        this.providerProvider = providerProvider;
        assert managerProvider2 != null;
        this.managerProvider2 = managerProvider2;
        assert pausableProvider != null;
        this.pausableProvider = pausableProvider;
        assert cleanerProvider != null;
        this.cleanerProvider = cleanerProvider;
    }

    @Override
    public TransferProtocol get() {
        // The argument order mirrors provideTransferService. The types are all distinct, so a
        // reorder fails to compile. Left-to-right evaluation means that if one provider throws,
        // the ones after it are never requested. A null result throws NullPointerException with
        // the message below.
        return Preconditions.checkNotNull(
                module.provideTransferService(
                        listenerProvider.get(),
                        managerProvider.get(),
                        repositoryProvider.get(),
                        facadeProvider.get(),
                        providerProvider.get(),
                        managerProvider2.get(),
                        pausableProvider.get(),
                        cleanerProvider.get()
                ),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * The parameter list mirrors the constructor's exactly, and the arguments are forwarded in the
     * same positions.
     */
    public static Factory<TransferProtocol> create(
            BusinessModule2 module,
            Provider<BackupListener> listenerProvider,
            Provider<FileRepository> managerProvider,
            Provider<AppSettings> repositoryProvider,
            Provider<PersisterFacade> facadeProvider,
            Provider<SizeProvider> providerProvider,
            Provider<TaskManager2> managerProvider2,
            Provider<Pausable> pausableProvider,
            Provider<FileCleaner> cleanerProvider
    ) {
        return new TransferManagerFactory(
                module,
                listenerProvider,
                managerProvider,
                repositoryProvider,
                facadeProvider,
                providerProvider,
                managerProvider2,
                pausableProvider,
                cleanerProvider
        );
    }
}
