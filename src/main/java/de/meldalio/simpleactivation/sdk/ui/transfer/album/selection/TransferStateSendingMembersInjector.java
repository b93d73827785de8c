/*
 * Fills the groupingRepository field of an AlbumSelectionFragment with a SelectionGrouper drawn
 * from one provider. The injector holds that provider and queries it on each injectFields call,
 * which injectMembers forwards to.
 */
package de.meldalio.simpleactivation.sdk.ui.transfer.album.selection;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.repository.SelectionGrouper;

import javax.inject.Provider;

public final class TransferStateSendingMembersInjector implements MembersInjector<AlbumSelectionFragment> {

    private final Provider<SelectionGrouper> repositoryProvider;

    public TransferStateSendingMembersInjector(Provider<SelectionGrouper> repositoryProvider) {
        // Only checked when assertions are enabled. A null provider otherwise fails inside
        // injectFields.
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
    }

    /**
     * The remoteProvider argument is stored as repositoryProvider.
     */
    public static MembersInjector<AlbumSelectionFragment> create(Provider<SelectionGrouper> remoteProvider) {
        return new TransferStateSendingMembersInjector(
                remoteProvider);
    }

    @Override
    public void injectMembers(AlbumSelectionFragment instance) {
        injectFields(instance);
    }

    @SuppressWarnings("all")
    public void injectFields(AlbumSelectionFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.groupingRepository = repositoryProvider.get();
    }
}
