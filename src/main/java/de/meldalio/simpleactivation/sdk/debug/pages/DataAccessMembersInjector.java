/*
 * Dagger members injector for BackupPage: injectMembers checks the target for null, then assigns
 * its backupEncryptionHelper field an EncryptionToggle from the provider.
 */
package de.meldalio.simpleactivation.sdk.debug.pages;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.network.EncryptionToggle;

import javax.inject.Provider;

public final class DataAccessMembersInjector implements MembersInjector<BackupPage> {
  private final Provider<EncryptionToggle> dataAccessProvider;

  public DataAccessMembersInjector(Provider<EncryptionToggle> dataAccessProvider) {
    // The assert applies only with assertions enabled; without them a null provider stays stored.
    assert dataAccessProvider != null;
    this.dataAccessProvider = dataAccessProvider;
  }

  public static MembersInjector<BackupPage> create(Provider<EncryptionToggle> dataAccessProvider) {
    return new DataAccessMembersInjector(dataAccessProvider);
  }

  @Override
  public void injectMembers(BackupPage instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // One provider get() per injection; whether the EncryptionToggle is shared depends on the
    // provider's scope.
    instance.backupEncryptionHelper = dataAccessProvider.get();
  }
}
