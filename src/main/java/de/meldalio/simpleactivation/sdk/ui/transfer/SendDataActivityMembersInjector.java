/*
 * Injects the preferences, bus and appManager fields of a SendDataActivity from AppSettings,
 * EventBus and AppManager providers. create and the constructor only store the providers. The work
 * happens in injectFields, reached through injectMembers, which requests a value from each
 * provider per call and assigns it straight to the activity field. Those fields must therefore
 * remain accessible from this package.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.account.AppManager;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class SendDataActivityMembersInjector implements MembersInjector<SendDataActivity> {

    private final Provider<AppSettings> repositoryProvider;
    private final Provider<EventBus> businessProvider;
    private final Provider<AppManager> transferProvider;

    public SendDataActivityMembersInjector(Provider<AppSettings> repositoryProvider, Provider<EventBus> businessProvider, Provider<AppManager> transferProvider) {
        // These asserts are skipped unless assertions are enabled. When they are skipped, a null
        // provider surfaces as a NullPointerException during injection.
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
        assert businessProvider != null;
        this.businessProvider = businessProvider;
        assert transferProvider != null;
        this.transferProvider = transferProvider;
    }

    public static MembersInjector<SendDataActivity> create(Provider<AppSettings> repositoryProvider,
                                                           Provider<EventBus> businessProvider,
                                                           Provider<AppManager> transferProvider) {
        return new SendDataActivityMembersInjector(
                repositoryProvider, businessProvider, transferProvider
        );
    }

    @Override
    public void injectMembers(SendDataActivity instance) {
        injectFields(instance);
    }

    @SuppressWarnings("all")
    public void injectFields(SendDataActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The assignment order is preferences, bus, appManager, so an exception from a later
        // provider leaves the earlier fields set.
        instance.preferences = repositoryProvider.get();
        instance.bus = businessProvider.get();
        instance.appManager = transferProvider.get();
    }
}
