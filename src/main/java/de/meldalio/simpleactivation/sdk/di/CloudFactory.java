/*
 * Supplies the cloud presenter contract with no dependencies beyond the module: get() calls
 * createCloudDefaultPresenter and rejects a null result with a NullPointerException.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.ui.cloud.CloudContract;

public final class CloudFactory implements Factory<CloudContract.CloudPresenterContract> {
  private final PresenterFactory module;

  public CloudFactory(PresenterFactory module) {
    // Enforced only when assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public CloudContract.CloudPresenterContract get() {
    return Preconditions.checkNotNull(module.createCloudDefaultPresenter(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CloudContract.CloudPresenterContract> create(PresenterFactory module) {
    return new CloudFactory(module);
  }
}
