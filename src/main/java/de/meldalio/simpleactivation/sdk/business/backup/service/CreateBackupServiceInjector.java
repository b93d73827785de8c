/*
 * Fills the four dependency fields of a CreateBackupService from javax.inject providers that are
 * stored once at construction. Both create and the constructor only keep the providers. The
 * injectMembers method forwards to injectFields, which rejects a null target and then calls get
 * once per provider, assigning the results in a fixed order. Nothing is cached here, so every
 * injection asks each provider again, and whether two services share an instance depends on how
 * the provider is bound.
 */
package de.meldalio.simpleactivation.sdk.business.backup.service;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider;
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class CreateBackupServiceInjector implements MembersInjector<CreateBackupService> {
	/**
	 * Field names do not match what they carry: sessionProvider supplies the BackupListener for
	 * progressNotifier, databaseProvider the AppSettings, configProvider the NotificationProvider,
	 * and storageProvider the ProtocolController.
	 */
	private final Provider<BackupListener> sessionProvider;
	private final Provider<AppSettings> databaseProvider;
	private final Provider<NotificationProvider> configProvider;
	private final Provider<ProtocolController> storageProvider;

	public CreateBackupServiceInjector(
			Provider<BackupListener> sessionProvider,
			Provider<AppSettings> databaseProvider,
			Provider<NotificationProvider> configProvider,
			Provider<ProtocolController> storageProvider
	) {
		// These asserts run only when the JVM enables assertions; otherwise a null provider is
		// stored and fails later with a NullPointerException inside injectFields.
		assert sessionProvider != null;
		this.sessionProvider = sessionProvider;
		assert databaseProvider != null;
		this.databaseProvider = databaseProvider;
		assert configProvider != null;
		this.configProvider = configProvider;
		assert storageProvider != null;
		this.storageProvider = storageProvider;
	}

	public static MembersInjector<CreateBackupService> create(
			Provider<BackupListener> sessionProvider,
			Provider<AppSettings> databaseProvider,
			Provider<NotificationProvider> configProvider,
			Provider<ProtocolController> storageProvider
	) {
		return new CreateBackupServiceInjector(sessionProvider, databaseProvider, configProvider, storageProvider);
	}

	@Override
	public void injectMembers(CreateBackupService instance) {
		injectFields(instance);
	}

	public void injectFields(CreateBackupService instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		// If a provider throws, the fields assigned above it stay set and the ones below keep
		// their old values.
		instance.progressNotifier = sessionProvider.get();
		instance.preferences = databaseProvider.get();
		instance.notificationBuilder = configProvider.get();
		instance.backupProcessManager = storageProvider.get();
	}
}
