/*
 * Fills three dependency fields of a ReceiveDataService: a TransferProtocol, a FileRepository and
 * a NotificationProvider. The constructor and create store the providers. The injectMembers method
 * forwards to injectFields, which rejects null and reads each provider once, in declaration order.
 * Each injection asks the providers again, because nothing is cached.
 */
package de.meldalio.simpleactivation.sdk.business.transfer.service;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol;
import de.meldalio.simpleactivation.sdk.network.FileRepository;

import javax.inject.Provider;

public final class ReceiveDataServiceInjector implements MembersInjector<ReceiveDataService> {
	private final Provider<TransferProtocol> transferProvider;
	/**
	 * channelProvider holds the FileRepository, which is assigned to storageManager, not to a
	 * field named after the provider.
	 */
	private final Provider<FileRepository> channelProvider;
	private final Provider<NotificationProvider> configProvider;

	public ReceiveDataServiceInjector(
			Provider<TransferProtocol> transferProvider,
			Provider<FileRepository> channelProvider,
			Provider<NotificationProvider> configProvider
	) {
		// These assertions are skipped unless the JVM enables them, so a null provider may be
		// stored here.
		assert transferProvider != null;
		this.transferProvider = transferProvider;
		assert channelProvider != null;
		this.channelProvider = channelProvider;
		assert configProvider != null;
		this.configProvider = configProvider;
	}

	public static MembersInjector<ReceiveDataService> create(
			Provider<TransferProtocol> transferProvider,
			Provider<FileRepository> channelProvider,
			Provider<NotificationProvider> configProvider
	) {
		return new ReceiveDataServiceInjector(transferProvider, channelProvider, configProvider);
	}

	@Override
	public void injectMembers(ReceiveDataService instance) {
		injectFields(instance);
	}

	public void injectFields(ReceiveDataService instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		// transferProvider supplies the TransferProtocol for readProtocol; a failure in any later
		// get leaves this assignment in place.
		instance.readProtocol = transferProvider.get();
		instance.storageManager = channelProvider.get();
		instance.notificationBuilder = configProvider.get();
	}
}
