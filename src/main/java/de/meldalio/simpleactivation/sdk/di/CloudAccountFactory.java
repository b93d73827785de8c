/*
 * Builds the download presenter on demand. get() pulls a Context, a PermissionChecker and a
 * CloudRepository from the stored providers and passes them to the module's createCloudPresenter.
 * Construction only stores references, so the providers are first touched when get() is called.
 */
package de.meldalio.simpleactivation.sdk.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import de.meldalio.simpleactivation.sdk.business.PermissionChecker;
import de.meldalio.simpleactivation.sdk.repository.cloud.CloudRepository;
import de.meldalio.simpleactivation.sdk.ui.cloud.DownloadContract;

public final class CloudAccountFactory implements Factory<DownloadContract.DownloadPresenter> {
  private final PresenterFactory module;

  private final Provider<Context> context;

  private final Provider<PermissionChecker> businessProvider;

  private final Provider<CloudRepository> cloudRepositoryProvider;

  public CloudAccountFactory(PresenterFactory module,
      Provider<Context> context,
      Provider<PermissionChecker> businessProvider,
      Provider<CloudRepository> cloudRepositoryProvider) {
    // Checked only under -ea; otherwise a null here shows up later as a NullPointerException from
    // get().
    assert module != null;
    this.module = module;
    assert context != null;
    this.context = context;
    assert businessProvider != null;
    this.businessProvider = businessProvider;
    assert cloudRepositoryProvider != null;
    this.cloudRepositoryProvider = cloudRepositoryProvider;
  }

  @Override
  public DownloadContract.DownloadPresenter get() {
    // A null from createCloudPresenter is turned into a NullPointerException with the message
    // below rather than returned.
    return Preconditions.checkNotNull(module.createCloudPresenter(context.get(), businessProvider.get(), cloudRepositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DownloadContract.DownloadPresenter> create(PresenterFactory module, Provider<Context> context, Provider<PermissionChecker> businessProvider, Provider<CloudRepository> cloudRepositoryProvider) {
    return new CloudAccountFactory(module, context, businessProvider, cloudRepositoryProvider);
  }
}
