/*
 * Fills three dependency fields of a RestoreDataService: a RestoreController, an AppSettings and a
 * NotificationProvider. The constructor and create only store the providers. The injectMembers
 * method delegates to injectFields, which throws on a null target and then calls get on each
 * provider once, assigning in the order shown. Nothing is retained from earlier injections.
 */
package de.meldalio.simpleactivation.sdk.business.restore.service;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider;
import de.meldalio.simpleactivation.sdk.business.restore.RestoreController;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class RestoreDataServiceInjector implements MembersInjector<RestoreDataService> {
	/**
	 * restoreProvider supplies the RestoreController that ends up in the field restoreProtocol.
	 */
	private final Provider<RestoreController> restoreProvider;
	private final Provider<AppSettings> databaseProvider;
	private final Provider<NotificationProvider> configProvider;

	public RestoreDataServiceInjector(
			Provider<RestoreController> restoreProvider,
			Provider<AppSettings> databaseProvider,
			Provider<NotificationProvider> configProvider
	) {
		// With assertions disabled these lines do no checking, and a null provider fails only when
		// injectFields runs.
		assert restoreProvider != null;
		this.restoreProvider = restoreProvider;
		assert databaseProvider != null;
		this.databaseProvider = databaseProvider;
		assert configProvider != null;
		this.configProvider = configProvider;
	}

	public static MembersInjector<RestoreDataService> create(
			Provider<RestoreController> restoreProvider,
			Provider<AppSettings> databaseProvider,
			Provider<NotificationProvider> configProvider
	) {
		return new RestoreDataServiceInjector(restoreProvider, databaseProvider, configProvider);
	}

	@Override
	public void injectMembers(RestoreDataService instance) {
		injectFields(instance);
	}

	public void injectFields(RestoreDataService instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		// Fields are set one after another, so a failure in a later get leaves restoreProtocol
		// already assigned.
		instance.restoreProtocol = restoreProvider.get();
		instance.preferences = databaseProvider.get();
		instance.notificationBuilder = configProvider.get();
	}
}
