/*
 * Yields an EncryptionToggle by giving the AppSettings from its provider to
 * AppModule.providePreferenceStore on each get().
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.network.EncryptionToggle;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

public final class DeviceInfoFactory implements Factory<EncryptionToggle> {
    private final AppModule module;

    private final Provider<AppSettings> repositoryProvider;

    /**
     * The repositoryProvider parameter supplies AppSettings; asserts guard it only when assertions
     * are enabled.
     */
    public DeviceInfoFactory(AppModule module, Provider<AppSettings> repositoryProvider) {
        assert module != null;
        this.module = module;
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public EncryptionToggle get() {
        // AppSettings is requested anew on every call. If providePreferenceStore returns null,
        // checkNotNull throws NullPointerException with the message below rather than passing null
        // on.
        return Preconditions.checkNotNull(
                module.providePreferenceStore(repositoryProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<EncryptionToggle> create(AppModule module, Provider<AppSettings> repositoryProvider) {
        return new DeviceInfoFactory(module, repositoryProvider);
    }
}
