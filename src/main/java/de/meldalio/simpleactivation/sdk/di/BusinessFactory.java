/*
 * Builds a BackupListener for the dependency graph. It takes a Context, EventBus, AppSettings,
 * LongValueSubject and NotificationProvider from its providers and passes them, in that order, to
 * BusinessModule2.provideProgressTracker. The providers are stored at construction and asked again
 * on every get(), so the factory never keeps a produced instance itself. create only forwards its
 * arguments to the constructor.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider;
import de.meldalio.simpleactivation.sdk.business.transfer.LongValueSubject;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

public final class BusinessFactory implements Factory<BackupListener> {
    /**
     * Module whose provideProgressTracker does the real construction; this factory only gathers
     * its arguments.
     */
    private final BusinessModule2 module;

    private final Provider<Context> contextProvider;

    private final Provider<EventBus> busProvider;

    private final Provider<AppSettings> settingsProvider;

    /**
     * Supplies LongValueSubject, the type TransferFactory2 obtains from
     * provideAvailableStorageSubject.
     */
    private final Provider<LongValueSubject> subjectProvider;

    private final Provider<NotificationProvider> providerProvider;

    public BusinessFactory(
            BusinessModule2 module,
            Provider<Context> vctx,
            Provider<EventBus> serviceProvider,
            Provider<AppSettings> settingsProvider,
            Provider<LongValueSubject> subjectProvider,
            Provider<NotificationProvider> providerProvider
    ) {
        // Each assert checks only when the JVM runs with assertions enabled; otherwise a null
        // argument is stored silently and shows up as a NullPointerException at the first get().
        assert module != null;
        this.module = module;
        assert vctx != null;
        this.contextProvider = vctx;
        assert serviceProvider != null;
        this.busProvider = serviceProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
        assert subjectProvider != null;
        this.subjectProvider = subjectProvider;
        assert providerProvider != null;
        this.providerProvider = providerProvider;
    }

    @Override
    public BackupListener get() {
        // Arguments are requested left to right, so if one provider throws, the ones after it are
        // never called. A null result from the module becomes a NullPointerException with the
        // message below.
        return Preconditions.checkNotNull(
                module.provideProgressTracker(
                        contextProvider.get(),
                        busProvider.get(),
                        settingsProvider.get(),
                        subjectProvider.get(),
                        providerProvider.get()
                ),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Does nothing beyond the constructor, so the same assert-only checks apply.
     */
    public static Factory<BackupListener> create(
            BusinessModule2 module,
            Provider<Context> vctx,
            Provider<EventBus> serviceProvider,
            Provider<AppSettings> settingsProvider,
            Provider<LongValueSubject> subjectProvider,
            Provider<NotificationProvider> providerProvider) {
        return new BusinessFactory(module, vctx, serviceProvider, settingsProvider, subjectProvider, providerProvider);
    }
}
