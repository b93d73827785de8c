/*
 * Fills seven dependency fields of a RestoreDesktopBackupService from providers stored at
 * construction. The set of types matches CreateDesktopBackupService. As in
 * RestoreBackupServiceInjector, the NotificationProvider comes before the AppSettings in both
 * constructor and create. The injectMembers method forwards to injectFields, which rejects null
 * and then reads each provider once in order. No instance is cached between injections, so sharing
 * is decided by the provider bindings.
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

public final class RestoreDesktopBackupServiceInjector implements MembersInjector<RestoreDesktopBackupService> {
	private final Provider<BackupListener> sessionProvider;
	private final Provider<NotificationProvider> configProvider;
	private final Provider<AppSettings> databaseProvider;
	private final Provider<ProtocolController> storageProvider;
	private final Provider<EventBus> desktopSessionProvider;
	private final Provider<ServiceLifecycle> fileProvider;
	private final Provider<EncryptionToggle> cryptoProvider;

	/**
	 * The parameter order here is sessionProvider, configProvider, databaseProvider,
	 * storageProvider and then the three desktop extras; create passes them through in the same
	 * order.
	 */
	public RestoreDesktopBackupServiceInjector(
			Provider<BackupListener> sessionProvider,
			Provider<NotificationProvider> configProvider,
			Provider<AppSettings> databaseProvider,
			Provider<ProtocolController> storageProvider,
			Provider<EventBus> desktopSessionProvider,
			Provider<ServiceLifecycle> fileProvider,
			Provider<EncryptionToggle> cryptoProvider
	) {
		// Each assert is evaluated only with assertions enabled; otherwise a null provider is
		// stored silently and triggers a NullPointerException on its first get.
		assert sessionProvider != null;
		this.sessionProvider = sessionProvider;
		assert configProvider != null;
		this.configProvider = configProvider;
		assert databaseProvider != null;
		this.databaseProvider = databaseProvider;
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
	 * This static entry point adds nothing beyond the constructor and returns the injector typed
	 * as MembersInjector.
	 */
	public static MembersInjector<RestoreDesktopBackupService> create(
			Provider<BackupListener> sessionProvider,
			Provider<NotificationProvider> configProvider,
			Provider<AppSettings> databaseProvider,
			Provider<ProtocolController> storageProvider,
			Provider<EventBus> desktopSessionProvider,
			Provider<ServiceLifecycle> fileProvider,
			Provider<EncryptionToggle> cryptoProvider
	) {
		return new RestoreDesktopBackupServiceInjector(
				sessionProvider,
				configProvider,
				databaseProvider,
				storageProvider,
				desktopSessionProvider,
				fileProvider,
				cryptoProvider
		);
	}

	@Override
	public void injectMembers(RestoreDesktopBackupService instance) {
		injectFields(instance);
	}

	/**
	 * Injection is not atomic: if any get throws, fields set before it remain assigned and the
	 * rest keep their previous values.
	 */
	public void injectFields(RestoreDesktopBackupService instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		// The BackupListener goes into progressNotifier, the NotificationProvider into
		// notificationBuilder, the AppSettings into preferences, and the ProtocolController into
		// backupProcessManager.
		instance.progressNotifier = sessionProvider.get();
		instance.notificationBuilder = configProvider.get();
		instance.preferences = databaseProvider.get();
		instance.backupProcessManager = storageProvider.get();
		instance.rxBus = desktopSessionProvider.get();
		// fileProvider fills usbManager and cryptoProvider fills backupEncryptionHelper. Go by the
		// types, not the provider names.
		instance.usbManager = fileProvider.get();
		instance.backupEncryptionHelper = cryptoProvider.get();
	}
}
