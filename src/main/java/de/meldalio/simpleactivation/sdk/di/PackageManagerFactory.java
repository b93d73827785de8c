/*
 * Turns a PackageManager from its provider into a TaskStatus through
 * AppModule.providePackageInfoProvider, once per get() call.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.pm.PackageManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.account.TaskStatus;

public final class PackageManagerFactory implements Factory<TaskStatus> {
    private final AppModule module;

    private final Provider<PackageManager> managerProvider;

    public PackageManagerFactory(AppModule module, Provider<PackageManager> managerProvider) {
        assert module != null;
        this.module = module;
        assert managerProvider != null;
        this.managerProvider = managerProvider;
    }

    @Override
    public TaskStatus get() {
        // The PackageManager is fetched fresh on each call. A null TaskStatus from the module
        // throws NullPointerException with the message below.
        return Preconditions.checkNotNull(
                module.providePackageInfoProvider(managerProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<TaskStatus> create(AppModule module, Provider<PackageManager> managerProvider) {
        return new PackageManagerFactory(module, managerProvider);
    }
}
