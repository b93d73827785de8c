/*
 * Fills three dependency fields of an InstallDataService from stored providers. Unlike the backup
 * injectors, the AppSettings provider comes first in the constructor and in create, ahead of the
 * BackupListener. The injectMembers method delegates to injectFields, which throws on a null
 * target and then calls get once per provider, in order.
 */
package de.meldalio.simpleactivation.sdk.business.transfer.service;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class InstallDataServiceInjector implements MembersInjector<InstallDataService> {
	private final Provider<AppSettings> databaseProvider;
	/**
	 * sessionProvider carries the BackupListener that is assigned to progressNotifier.
	 */
	private final Provider<BackupListener> sessionProvider;
	private final Provider<NotificationProvider> configProvider;

	public InstallDataServiceInjector(
			Provider<AppSettings> databaseProvider,
			Provider<BackupListener> sessionProvider,
			Provider<NotificationProvider> configProvider
	) {
		// The null checks run only under enabled assertions; otherwise a null provider fails
		// later, at injection.
		assert databaseProvider != null;
		this.databaseProvider = databaseProvider;
		assert sessionProvider != null;
		this.sessionProvider = sessionProvider;
		assert configProvider != null;
		this.configProvider = configProvider;
	}

	public static MembersInjector<InstallDataService> create(
			Provider<AppSettings> databaseProvider,
			Provider<BackupListener> sessionProvider,
			Provider<NotificationProvider> configProvider
	) {
		return new InstallDataServiceInjector(databaseProvider, sessionProvider, configProvider);
	}

	@Override
	public void injectMembers(InstallDataService instance) {
		injectFields(instance);
	}

	public void injectFields(InstallDataService instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		// A throwing get stops assignment here, leaving any fields already set in place.
		instance.preferences = databaseProvider.get();
		instance.progressNotifier = sessionProvider.get();
		instance.notificationBuilder = configProvider.get();
	}
}
