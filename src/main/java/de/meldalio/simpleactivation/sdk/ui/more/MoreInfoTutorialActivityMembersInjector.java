/*
 * Supplies a MoreInfoTutorialActivity with its AppSettings preferences and its
 * MoreInfoTutorialPresenter. The providers are captured once at construction, through create or
 * directly, and read again on every injectFields call, which injectMembers simply forwards to.
 */
package de.meldalio.simpleactivation.sdk.ui.more;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class MoreInfoTutorialActivityMembersInjector implements MembersInjector<MoreInfoTutorialActivity> {

    private final Provider<AppSettings> repositoryProvider;

    private final Provider<MoreInfoTutorialContract.MoreInfoTutorialPresenter> tutorialProvider;

    public MoreInfoTutorialActivityMembersInjector(
            Provider<AppSettings> repositoryProvider,
            Provider<MoreInfoTutorialContract.MoreInfoTutorialPresenter> tutorialProvider) {

        // These checks fire only with assertions enabled. A null provider otherwise leads to a
        // NullPointerException at injection time.
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;

        assert tutorialProvider != null;
        this.tutorialProvider = tutorialProvider;
    }

    public static MembersInjector<MoreInfoTutorialActivity> create(
            Provider<AppSettings> repositoryProvider,
            Provider<MoreInfoTutorialContract.MoreInfoTutorialPresenter> tutorialProvider) {

        return new MoreInfoTutorialActivityMembersInjector(
                repositoryProvider, tutorialProvider);
    }

    @Override
    public void injectMembers(MoreInfoTutorialActivity instance) {
        injectFields(instance);
    }

    /**
     * Public, so callers holding this concrete type can inject without going through the interface
     * method; the result is the same as calling injectMembers.
     */
    public void injectFields(MoreInfoTutorialActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // preferences is written before presenter, so a failure in the presenter provider leaves
        // preferences already set.
        instance.preferences = repositoryProvider.get();
        instance.presenter = tutorialProvider.get();
    }
}
