/*
 * Writes an AppSettings into preferences and a CrashReporter into hockeyHelper of an
 * EntryPointActivity. create and the constructor keep both providers, and injectMembers delegates
 * to injectFields. injectFields queries the providers again on each call, so one injector can
 * serve several activity instances.
 */
package de.meldalio.simpleactivation.sdk.ui.entrypoint;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.network.CrashReporter;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class EntryPointActivityMembersInjector implements MembersInjector<EntryPointActivity> {

    private final Provider<AppSettings> repositoryProvider;

    private final Provider<CrashReporter> settingsProvider;

    public EntryPointActivityMembersInjector(Provider<AppSettings> repositoryProvider, Provider<CrashReporter> settingsProvider) {
        // Without assertions enabled, a null provider slips through here and surfaces only when
        // injectFields calls get on it.
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
    }

    public static MembersInjector<EntryPointActivity> create(Provider<AppSettings> repositoryProvider, Provider<CrashReporter> settingsProvider) {
        return new EntryPointActivityMembersInjector(
                repositoryProvider, settingsProvider
        );
    }

    @Override
    public void injectMembers(EntryPointActivity instance) {
        injectFields(instance);
    }

    @SuppressWarnings("all")
    public void injectFields(EntryPointActivity instance) {
        // The null check comes first, so a null target is rejected before any provider is asked
        // for a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.preferences = repositoryProvider.get();
        instance.hockeyHelper = settingsProvider.get();
    }
}
