/*
 * Connects three providers to a ReceiveDataActivity. create or the constructor stores them, and
 * injectMembers passes each activity to injectFields, which pulls one value from each provider and
 * assigns it directly to the matching field. get is called again on every injection, so whether
 * repeated injections share objects depends entirely on what the providers return.
 */
package de.meldalio.simpleactivation.sdk.ui.receive;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.account.AppManager;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

/**
 * Fills a ReceiveDataActivity's preferences, bus and appManager fields. One injector can serve
 * many instances.
 */
public final class ReceiveDataActivityMembersInjector implements MembersInjector<ReceiveDataActivity> {

    /**
     * Supplies the AppSettings placed in preferences.
     */
    private final Provider<AppSettings> repositoryProvider;
    /**
     * Supplies the EventBus placed in bus.
     */
    private final Provider<EventBus> businessProvider;
    /**
     * Supplies the AppManager placed in appManager.
     */
    private final Provider<AppManager> transferProvider;

    public ReceiveDataActivityMembersInjector(Provider<AppSettings> repositoryProvider, Provider<EventBus> businessProvider, Provider<AppManager> transferProvider) {
        // Assertions are usually off at run time, so this guard may not catch a null provider; the
        // failure then appears in injectFields.
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
        assert businessProvider != null;
        this.businessProvider = businessProvider;
        assert transferProvider != null;
        this.transferProvider = transferProvider;
    }

    public static MembersInjector<ReceiveDataActivity> create(Provider<AppSettings> repositoryProvider,
                                                              Provider<EventBus> businessProvider,
                                                              Provider<AppManager> transferProvider) {
        return new ReceiveDataActivityMembersInjector(
                repositoryProvider, businessProvider, transferProvider
        );
    }

    @Override
    public void injectMembers(ReceiveDataActivity instance) {
        injectFields(instance);
    }

    @SuppressWarnings("all")
    public void injectFields(ReceiveDataActivity instance) {
        // Rejecting null first means no provider is queried for a null target.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.preferences = repositoryProvider.get();
        instance.bus = businessProvider.get();
        instance.appManager = transferProvider.get();
    }
}
