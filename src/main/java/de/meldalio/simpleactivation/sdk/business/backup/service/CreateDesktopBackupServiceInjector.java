/*
 * Fills seven dependency fields of a CreateDesktopBackupService from providers kept since
 * construction. The first four fields match those set for CreateBackupService, in the same
 * parameter order; the last three add an EventBus, a ServiceLifecycle and an EncryptionToggle. The
 * create method only wraps the constructor. The injectMembers method delegates to injectFields,
 * which checks for a null target and then reads each provider once per call. Because no value is
 * cached, two injections get whatever their providers return on each get call.
 */
package de.meldalio.simpleactivation.sdk.business.backup.service;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.EventBus;
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider;
import de.meldalio.simpleactivation.sdk.business.account.ProtocolController;
import de.meldalio.simpleactivation.sdk.business.account.ServiceLifecycle;
import de.meldalio.simpleactivation.sdk.network.EncryptionToggle;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;

import javax.inject.Provider;

public final class CreateDesktopBackupServiceInjector implements MembersInjector<CreateDesktopBackupService> {
	private final Provider<BackupListener> sessionProvider;
	private final Provider<AppSettings> databaseProvider;
	private final Provider<NotificationProvider> configProvider;
	private final Provider<ProtocolController> storageProvider;
	private final Provider<EventBus> desktopSessionProvider;
	private final Provider<ServiceLifecycle> fileProvider;
	/**
	 * Provider names follow no pattern: desktopSessionProvider holds the EventBus, fileProvider
	 * the ServiceLifecycle, and cryptoProvider the EncryptionToggle.
	 */
	private final Provider<EncryptionToggle> cryptoProvider;

	public CreateDesktopBackupServiceInjector(
			Provider<BackupListener> sessionProvider,
			Provider<AppSettings> databaseProvider,
			Provider<NotificationProvider> configProvider,
			Provider<ProtocolController> storageProvider,
			Provider<EventBus> desktopSessionProvider,
			Provider<ServiceLifecycle> fileProvider,
			Provider<EncryptionToggle> cryptoProvider
	) {
		// The null checks depend on the JVM running with assertions enabled; without them a null
		// provider is accepted here and fails only when injectFields calls get on it.
		assert sessionProvider != null;
		this.sessionProvider = sessionProvider;
		assert databaseProvider != null;
		this.databaseProvider = databaseProvider;
		assert configProvider != null;
		this.configProvider = configProvider;
		assert storageProvider != null;
		this.storageProvider = storageProvider;
		assert desktopSessionProvider != null;
		this.desktopSessionProvider = desktopSessionProvider;
		assert fileProvider != null;
		this.fileProvider = fileProvider;
		assert cryptoProvider != null;
		this.cryptoProvider = cryptoProvider;
	}

	/**
	 * The argument order must match the constructor exactly, because several parameters are
	 * Provider types that a reordering would mix up only where their generic types coincide.
	 */
	public static MembersInjector<CreateDesktopBackupService> create(
			Provider<BackupListener> sessionProvider,
			Provider<AppSettings> databaseProvider,
			Provider<NotificationProvider> configProvider,
			Provider<ProtocolController> storageProvider,
			Provider<EventBus> desktopSessionProvider,
			Provider<ServiceLifecycle> fileProvider,
			Provider<EncryptionToggle> cryptoProvider
	) {
		return new CreateDesktopBackupServiceInjector(
				sessionProvider,
				databaseProvider,
				configProvider,
				storageProvider,
				desktopSessionProvider,
				fileProvider,
				cryptoProvider
		);
	}

	@Override
	public void injectMembers(CreateDesktopBackupService instance) {
		injectFields(instance);
	}

	public void injectFields(CreateDesktopBackupService instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		// Assignment runs top to bottom; an exception from any get leaves the earlier fields
		// filled and the later ones untouched.
		instance.progressNotifier = sessionProvider.get();
		instance.preferences = databaseProvider.get();
		instance.notificationBuilder = configProvider.get();
		instance.backupProcessManager = storageProvider.get();
		// The EventBus goes into rxBus, the ServiceLifecycle into usbManager, and the
		// EncryptionToggle into backupEncryptionHelper; match providers to fields by type.
		instance.rxBus = desktopSessionProvider.get();
		instance.usbManager = fileProvider.get();
		instance.backupEncryptionHelper = cryptoProvider.get();
	}
}
