/*
 * Builds the upload presenter. Each provide() reads a Context, a CloudRepository and a
 * ContentPicker from their Providers and hands them to
 * PresenterFactory.createCloudPickerPresenter, throwing if that returns null. get() is the untyped
 * entry point and forwards to provide().
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.network.ContentPicker;
import de.meldalio.simpleactivation.sdk.repository.cloud.CloudRepository;
import de.meldalio.simpleactivation.sdk.ui.cloud.UploadContract;

import javax.inject.Provider;

public final class CloudScreenFactory implements Factory {
  /**
   * The module is held directly rather than through a Provider, so this one PresenterFactory
   * instance serves every call.
   */
  private final PresenterFactory useCases;

  private final Provider<Context> context;

  private final Provider<CloudRepository> configRepository;

  private final Provider<ContentPicker> networkHelper;

  public CloudScreenFactory(PresenterFactory useCases, Provider<Context> context,
      Provider<CloudRepository> configRepository, Provider<ContentPicker> networkHelper) {
    assert useCases != null;
    this.useCases = useCases;
    assert context != null;
    this.context = context;
    assert configRepository != null;
    this.configRepository = configRepository;
    assert networkHelper != null;
    this.networkHelper = networkHelper;
  }

  public static Factory<UploadContract.UploadPresenter> create(PresenterFactory useCases,
      Provider<Context> context, Provider<CloudRepository> configRepository,
      Provider<ContentPicker> networkHelper) {
    return new CloudScreenFactory(useCases, context, configRepository, networkHelper);
  }

  public UploadContract.UploadPresenter provide() {
    // Nothing is cached here. Every provide(), and so every get(), queries all three Providers
    // again and calls createCloudPickerPresenter again, so whether instances are shared depends on
    // those Providers and the module.
    return Preconditions.checkNotNull(
        useCases.createCloudPickerPresenter(this.context.get(), this.configRepository.get(), this.networkHelper.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Object get() {
    return provide();
  }
}
