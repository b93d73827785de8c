/*
 * Fills the two dependency fields of a ClearDataService, a FileCleaner and a NotificationProvider,
 * from stored providers. The injectMembers method forwards to injectFields, which rejects null and
 * calls get on each provider once per injection.
 */
package de.meldalio.simpleactivation.sdk.business.transfer.service;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider;
import de.meldalio.simpleactivation.sdk.network.FileCleaner;

import javax.inject.Provider;

public final class ClearDataServiceInjector implements MembersInjector<ClearDataService> {
	private final Provider<FileCleaner> dataProvider;
	private final Provider<NotificationProvider> configProvider;

	public ClearDataServiceInjector(
			Provider<FileCleaner> dataProvider,
			Provider<NotificationProvider> configProvider
	) {
		// These are Java asserts, so they check nothing unless assertions are enabled.
		assert dataProvider != null;
		this.dataProvider = dataProvider;
		assert configProvider != null;
		this.configProvider = configProvider;
	}

	public static MembersInjector<ClearDataService> create(
			Provider<FileCleaner> dataProvider,
			Provider<NotificationProvider> configProvider
	) {
		return new ClearDataServiceInjector(dataProvider, configProvider);
	}

	@Override
	public void injectMembers(ClearDataService instance) {
		injectFields(instance);
	}

	public void injectFields(ClearDataService instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		// dataProvider supplies the FileCleaner; if its get throws, notificationBuilder is left
		// unset.
		instance.fileCleaner = dataProvider.get();
		instance.notificationBuilder = configProvider.get();
	}
}
