/*
 * Fills four dependency fields of a RestoreBackupService from stored providers. The service
 * receives the same four dependency types as CreateBackupService. Its constructor and create take
 * the NotificationProvider before the AppSettings, which is the opposite of the create-side
 * injector. The injectMembers method delegates to injectFields, which refuses a null target and
 * calls get on each provider once, in declaration order.
 */
package de.meldalio.simpleactivation.sdk.business.backup.service;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider;
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class RestoreBackupServiceInjector implements MembersInjector<RestoreBackupService> {
	private final Provider<BackupListener> sessionProvider;
	private final Provider<NotificationProvider> configProvider;
	private final Provider<AppSettings> databaseProvider;
	private final Provider<ProtocolController> storageProvider;

	/**
	 * Callers must pass configProvider second and databaseProvider third; swapping them with the
	 * create-side order would not compile, because the generic types differ.
	 */
	public RestoreBackupServiceInjector(
			Provider<BackupListener> sessionProvider,
			Provider<NotificationProvider> configProvider,
			Provider<AppSettings> databaseProvider,
			Provider<ProtocolController> storageProvider
	) {
		// These checks are Java asserts, so with assertions disabled a null provider passes and
		// only fails at injection time.
		assert sessionProvider != null;
		this.sessionProvider = sessionProvider;
		assert configProvider != null;
		this.configProvider = configProvider;
		assert databaseProvider != null;
		this.databaseProvider = databaseProvider;
		assert storageProvider != null;
		this.storageProvider = storageProvider;
	}

	public static MembersInjector<RestoreBackupService> create(
			Provider<BackupListener> sessionProvider,
			Provider<NotificationProvider> configProvider,
			Provider<AppSettings> databaseProvider,
			Provider<ProtocolController> storageProvider
	) {
		return new RestoreBackupServiceInjector(sessionProvider, configProvider, databaseProvider, storageProvider);
	}

	@Override
	public void injectMembers(RestoreBackupService instance) {
		injectFields(instance);
	}

	public void injectFields(RestoreBackupService instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		// A throwing provider stops the sequence partway, leaving the earlier fields set and the
		// later ones unchanged.
		instance.progressNotifier = sessionProvider.get();
		instance.notificationBuilder = configProvider.get();
		instance.preferences = databaseProvider.get();
		instance.backupProcessManager = storageProvider.get();
	}
}
