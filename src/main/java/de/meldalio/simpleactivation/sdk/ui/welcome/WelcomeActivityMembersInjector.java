/*
 * Supplies a WelcomeActivity with an AppSettings in preferences and a WelcomePresenter in
 * presenter. create and the constructor keep both providers, and injectMembers forwards each
 * activity to injectFields, which calls the providers again on every injection.
 */
package de.meldalio.simpleactivation.sdk.ui.welcome;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class WelcomeActivityMembersInjector implements MembersInjector<WelcomeActivity> {

    private final Provider<AppSettings> repositoryProvider;

    private final Provider<WelcomeContractHolder.WelcomePresenter> tutorialProvider;

    public WelcomeActivityMembersInjector(
            Provider<AppSettings> repositoryProvider, Provider<WelcomeContractHolder.WelcomePresenter> tutorialProvider) {
        // Assertions normally stay off at run time, so a null provider may only fail when
        // injectFields calls get.
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
        assert tutorialProvider != null;
        this.tutorialProvider = tutorialProvider;
    }

    /**
     * The presenterProvider argument becomes the tutorialProvider field.
     */
    public static MembersInjector<WelcomeActivity> create(Provider<AppSettings> repositoryProvider, Provider<WelcomeContractHolder.WelcomePresenter> presenterProvider) {

        return new WelcomeActivityMembersInjector(
                repositoryProvider, presenterProvider);
    }

    @Override
    public void injectMembers(WelcomeActivity instance) {
        injectFields(instance);
    }

    @SuppressWarnings("all")
    public void injectFields(WelcomeActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // preferences is set before presenter, so a throwing presenter provider leaves preferences
        // already assigned.
        instance.preferences = repositoryProvider.get();
        instance.presenter = tutorialProvider.get();
    }
}
