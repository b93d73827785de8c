/*
 * Gives a SetupCommunicationFlowActivity its AppSettings preferences and a
 * ConnectDevicesPresenter. The two providers are fixed at construction, through create or
 * directly. injectMembers hands every activity to injectFields, which reads both providers again
 * for that instance.
 */
package de.meldalio.simpleactivation.sdk.ui.setup;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class SetupCommunicationFlowActivityMembersInjector implements MembersInjector<SetupCommunicationFlowActivity> {

    private final Provider<AppSettings> repositoryProvider;

    private final Provider<ConnectDevicesContract.ConnectDevicesPresenter> flowProvider;

    public SetupCommunicationFlowActivityMembersInjector(
            Provider<AppSettings> repositoryProvider, Provider<ConnectDevicesContract.ConnectDevicesPresenter> flowProvider) {
        // With assertions disabled, a null provider is accepted here and only fails once
        // injectFields calls get.
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
        assert flowProvider != null;
        this.flowProvider = flowProvider;
    }

    /**
     * Same as calling the constructor; the argument named presenterProvider becomes the
     * flowProvider field.
     */
    public static MembersInjector<SetupCommunicationFlowActivity> create(
            Provider<AppSettings> repositoryProvider, Provider<ConnectDevicesContract.ConnectDevicesPresenter> presenterProvider) {

        return new SetupCommunicationFlowActivityMembersInjector(
                repositoryProvider, presenterProvider);
    }

    @Override
    public void injectMembers(SetupCommunicationFlowActivity instance) {
        injectFields(instance);
    }

    @SuppressWarnings("all")
    public void injectFields(SetupCommunicationFlowActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // preferences is assigned first, so if the presenter provider throws, the activity keeps
        // its settings but gets no presenter.
        instance.preferences = repositoryProvider.get();
        instance.presenter = flowProvider.get();
    }
}
