/*
 * Sets the groupingRepository field of a GroupSelectionFragment to a SelectionGrouper from the
 * stored provider. injectMembers forwards to injectFields, which calls the provider again for
 * every fragment injected.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.selection;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.repository.SelectionGrouper;

import javax.inject.Provider;

public final class TransferMessageMembersInjector implements MembersInjector<GroupSelectionFragment> {

    private final Provider<SelectionGrouper> repositoryProvider;

    public TransferMessageMembersInjector(Provider<SelectionGrouper> repositoryProvider) {
        // Effective only with assertions enabled. Otherwise a null provider fails later at get.
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
    }

    public static MembersInjector<GroupSelectionFragment> create(Provider<SelectionGrouper> repositoryProvider) {
        return new TransferMessageMembersInjector(
                repositoryProvider);
    }

    @Override
    public void injectMembers(GroupSelectionFragment instance) {
        injectFields(instance);
    }

    @SuppressWarnings("all")
    public void injectFields(GroupSelectionFragment instance) {
        // Checking the target first means the provider is never called for a null fragment.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.groupingRepository = repositoryProvider.get();
    }
}
