/*
 * Puts an AppSettings from a single provider into the preferences field of a
 * RestoreBackupActivity. injectMembers delegates to injectFields, which calls the provider on
 * every injection rather than caching a value.
 */
package de.meldalio.simpleactivation.sdk.ui.restore;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class RestoreBackupActivityMembersInjector implements MembersInjector<RestoreBackupActivity> {

    private final Provider<AppSettings> repositoryProvider;

    public RestoreBackupActivityMembersInjector(Provider<AppSettings> repositoryProvider) {
        // Active only with assertions enabled. Otherwise a null provider fails at get inside
        // injectFields.
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
    }

    public static MembersInjector<RestoreBackupActivity> create(Provider<AppSettings> repositoryProvider) {
        return new RestoreBackupActivityMembersInjector(
                repositoryProvider);
    }

    @Override
    public void injectMembers(RestoreBackupActivity instance) {
        injectFields(instance);
    }

    public void injectFields(RestoreBackupActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.preferences = repositoryProvider.get();
    }
}
