/*
 * Assembles a RestoreController and passes it fifteen dependencies, which it gets from
 * RestoreModule.provideRestoreManager's inputs: a Context, a BackupListener, a UriCallback,
 * contact and calendar helpers, four restorers, a PersisterFacade, a FileRepository, a
 * TaskManager2 and a Pausable. All providers are fixed at construction, and each is queried again
 * on every get(), so this factory holds no produced objects of its own. The numbered field names
 * only tell apart providers of similar role; their types decide which parameter slot each fills.
 * create forwards all sixteen arguments unchanged to the constructor.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.restore.RestoreController;
import de.meldalio.simpleactivation.sdk.business.account.Pausable;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.CalendarEventProvider;
import de.meldalio.simpleactivation.sdk.repository.calllog.BatchRestorer;
import de.meldalio.simpleactivation.sdk.repository.calllog.CalendarLookup;
import de.meldalio.simpleactivation.sdk.repository.calllog.ContactRestoreOps;
import de.meldalio.simpleactivation.sdk.repository.calllog.EventRestorer;
import de.meldalio.simpleactivation.sdk.repository.calllog.SettingsBatchRestorer;
import de.meldalio.simpleactivation.sdk.repository.calllog.SmsBatchRestorer;
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback;
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade;

public final class RestoreServiceFactory implements Factory<RestoreController> {
    private final RestoreModule module;

    /**
     * Supplies the Context, the first argument to provideRestoreManager.
     */
    private final Provider<Context> contextProvider;

    private final Provider<BackupListener> listenerProvider;

    /**
     * Supplies the UriCallback, passed third, right after the BackupListener.
     */
    private final Provider<UriCallback> callbackProvider;

    private final Provider<ContactRestoreOps> opsProvider;

    /**
     * Supplies BackupContactProvider; providerProvider2, further down, supplies the different type
     * CalendarEventProvider.
     */
    private final Provider<BackupContactProvider> providerProvider;

    private final Provider<CalendarLookup> lookupProvider;

    /**
     * Supplies EventRestorer; the numbered restorerProvider2 to restorerProvider4 fields hold
     * other restorer types.
     */
    private final Provider<EventRestorer> restorerProvider;

    private final Provider<CalendarEventProvider> providerProvider2;

    /**
     * restorerProvider2, restorerProvider3 and restorerProvider4 supply BatchRestorer,
     * SmsBatchRestorer and SettingsBatchRestorer respectively, and are passed to the module in
     * that order.
     */
    private final Provider<BatchRestorer> restorerProvider2;

    /**
     * The SmsBatchRestorer is the type ContextRepositoryFactory builds through provideSmsRestorer.
     */
    private final Provider<SmsBatchRestorer> restorerProvider3;

    private final Provider<SettingsBatchRestorer> restorerProvider4;

    private final Provider<PersisterFacade> persisterProvider;

    /**
     * Supplies the FileRepository, passed thirteenth, after the PersisterFacade.
     */
    private final Provider<FileRepository> helperProvider;

    private final Provider<TaskManager2> managerProvider;

    /**
     * Supplies the Pausable, the last argument to provideRestoreManager.
     */
    private final Provider<Pausable> pausableProvider;

    public RestoreServiceFactory(
            RestoreModule module,
            Provider<Context> contextProvider,
            Provider<BackupListener> listenerProvider,
            Provider<UriCallback> callbackProvider,
            Provider<ContactRestoreOps> opsProvider,
            Provider<BackupContactProvider> providerProvider,
            Provider<CalendarLookup> lookupProvider,
            Provider<EventRestorer> restorerProvider,
            Provider<CalendarEventProvider> providerProvider2,
            Provider<BatchRestorer> restorerProvider2,
            Provider<SmsBatchRestorer> restorerProvider3,
            Provider<SettingsBatchRestorer> restorerProvider4,
            Provider<PersisterFacade> persisterProvider,
            Provider<FileRepository> helperProvider,
            Provider<TaskManager2> managerProvider,
            Provider<Pausable> pausableProvider
    ) {
        // Every assert here checks only when assertions are enabled; otherwise nulls are stored as
        // given and fail at the matching get() call.
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert listenerProvider != null;
        this.listenerProvider = listenerProvider;
        assert callbackProvider != null;
        this.callbackProvider = callbackProvider;
        assert opsProvider != null;
        this.opsProvider = opsProvider;
        assert providerProvider != null;
        this.providerProvider = providerProvider;
        assert lookupProvider != null;
        this.lookupProvider = lookupProvider;
        assert restorerProvider != null;
        this.restorerProvider = restorerProvider;
        assert providerProvider2 != null;
        this.providerProvider2 = providerProvider2;
        assert restorerProvider2 != null;
        this.restorerProvider2 = restorerProvider2;
        assert restorerProvider3 != null;
        this.restorerProvider3 = restorerProvider3;
        assert restorerProvider4 != null;
        this.restorerProvider4 = restorerProvider4;
        assert persisterProvider != null;
        this.persisterProvider = persisterProvider;
        assert helperProvider != null;
        this.helperProvider = helperProvider;
        assert managerProvider != null;
        this.managerProvider = managerProvider;
        assert pausableProvider != null;
        this.pausableProvider = pausableProvider;
    }

    @Override
    public RestoreController get() {
        // Providers are invoked left to right in the order listed. An exception from any of them
        // stops the rest from being requested, and no RestoreController is built. A null from the
        // module becomes a NullPointerException with the message below.
        return Preconditions.checkNotNull(
                module.provideRestoreManager(
                        contextProvider.get(),
                        listenerProvider.get(),
                        callbackProvider.get(),
                        opsProvider.get(),
                        providerProvider.get(),
                        lookupProvider.get(),
                        restorerProvider.get(),
                        providerProvider2.get(),
                        restorerProvider2.get(),
                        restorerProvider3.get(),
                        restorerProvider4.get(),
                        persisterProvider.get(),
                        helperProvider.get(),
                        managerProvider.get(),
                        pausableProvider.get()
                ),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Does no work of its own beyond the constructor, so the same assert-only null checks are the
     * only validation.
     */
    public static Factory<RestoreController> create(
            RestoreModule module,
            Provider<Context> contextProvider,
            Provider<BackupListener> listenerProvider,
            Provider<UriCallback> callbackProvider,
            Provider<ContactRestoreOps> opsProvider,
            Provider<BackupContactProvider> providerProvider,
            Provider<CalendarLookup> lookupProvider,
            Provider<EventRestorer> restorerProvider,
            Provider<CalendarEventProvider> providerProvider2,
            Provider<BatchRestorer> restorerProvider2,
            Provider<SmsBatchRestorer> restorerProvider3,
            Provider<SettingsBatchRestorer> restorerProvider4,
            Provider<PersisterFacade> persisterProvider,
            Provider<FileRepository> helperProvider,
            Provider<TaskManager2> managerProvider,
            Provider<Pausable> pausableProvider
    ) {
        return new RestoreServiceFactory(
                module,
                contextProvider,
                listenerProvider,
                callbackProvider,
                opsProvider,
                providerProvider,
                lookupProvider,
                restorerProvider,
                providerProvider2,
                restorerProvider2,
                restorerProvider3,
                restorerProvider4,
                persisterProvider,
                helperProvider,
                managerProvider,
                pausableProvider
        );
    }
}
