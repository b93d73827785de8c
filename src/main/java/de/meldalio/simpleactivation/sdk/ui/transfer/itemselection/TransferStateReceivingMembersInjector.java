/*
 * Stores one SelectionGrouper provider. For each fragment passed to injectMembers, injectFields
 * reads a value from that provider and assigns it to the repository field.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.itemselection;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.repository.SelectionGrouper;

import javax.inject.Provider;

/**
 * Injects the repository field of a GroupSelectionFragment with a SelectionGrouper.
 */
public final class TransferStateReceivingMembersInjector implements MembersInjector<GroupSelectionFragment> {

    private final Provider<SelectionGrouper> repositoryProvider;

    public TransferStateReceivingMembersInjector(Provider<SelectionGrouper> groupingRepositoryProvider) {
        // Assertions are off unless enabled, so a null provider may pass here and fail at get
        // during injection.
        assert groupingRepositoryProvider != null;
        this.repositoryProvider = groupingRepositoryProvider;
    }

    public static MembersInjector<GroupSelectionFragment> create(Provider<SelectionGrouper> groupingRepositoryProvider) {
        return new TransferStateReceivingMembersInjector(
                groupingRepositoryProvider);
    }

    @Override
    public void injectMembers(GroupSelectionFragment instance) {
        injectFields(instance);
    }

    @SuppressWarnings("all")
    public void injectFields(GroupSelectionFragment instance) {
        // The null check precedes the provider call, so nothing is requested for a null fragment.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.repository = repositoryProvider.get();
    }
}
