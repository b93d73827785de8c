/*
 * Fills twelve dependency fields of a SendDataService from providers stored at construction. The
 * fields cover a progress listener, a TransferWriter, six data-source providers (contacts,
 * calendars, calendar events, call log, SMS and settings items), AppSettings, a PersisterFacade, a
 * TaskManager2 and a NotificationProvider. The create method and the constructor only keep the
 * providers. The injectMembers method forwards to injectFields, which throws on a null target and
 * then calls get once per provider in declaration order. The provider field names mostly do not
 * describe their types, so wiring changes must be checked by generic type.
 */
package de.meldalio.simpleactivation.sdk.business.transfer.service;

import dagger.MembersInjector;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager2;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCallProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupCalendarProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.BackupContactProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.CalendarEventProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SettingsItemProvider;
import de.meldalio.simpleactivation.sdk.repository.backup.SmsProvider;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade;

import javax.inject.Provider;

public final class SendDataServiceInjector implements MembersInjector<SendDataService> {
	private final Provider<BackupListener> sessionProvider;
	private final Provider<TransferWriter> senderProvider;
	/**
	 * messageProvider, queueProvider, indexProvider and listProvider supply the contact, calendar,
	 * calendar-event and call-log providers respectively.
	 */
	private final Provider<BackupContactProvider> messageProvider;
	private final Provider<BackupCalendarProvider> queueProvider;
	private final Provider<CalendarEventProvider> indexProvider;
	private final Provider<BackupCallProvider> listProvider;
	/**
	 * This provider field named settingsProvider carries the SmsProvider; the SettingsItemProvider
	 * arrives through profileProvider.
	 */
	private final Provider<SmsProvider> settingsProvider;
	private final Provider<SettingsItemProvider> profileProvider;
	private final Provider<AppSettings> databaseProvider;
	private final Provider<PersisterFacade> cacheProvider;
	private final Provider<TaskManager2> eventProvider;
	private final Provider<NotificationProvider> configProvider;

	public SendDataServiceInjector(
			Provider<BackupListener> sessionProvider,
			Provider<TransferWriter> senderProvider,
			Provider<BackupContactProvider> messageProvider,
			Provider<BackupCalendarProvider> queueProvider,
			Provider<CalendarEventProvider> indexProvider,
			Provider<BackupCallProvider> listProvider,
			Provider<SmsProvider> settingsProvider,
			Provider<SettingsItemProvider> profileProvider,
			Provider<AppSettings> databaseProvider,
			Provider<PersisterFacade> cacheProvider,
			Provider<TaskManager2> eventProvider,
			Provider<NotificationProvider> configProvider
	) {
		// All twelve checks are Java asserts, so with assertions disabled null providers are
		// accepted and fail only when injectFields calls get.
		assert sessionProvider != null;
		this.sessionProvider = sessionProvider;
		assert senderProvider != null;
		this.senderProvider = senderProvider;
		assert messageProvider != null;
		this.messageProvider = messageProvider;
		assert queueProvider != null;
		this.queueProvider = queueProvider;
		assert indexProvider != null;
		this.indexProvider = indexProvider;
		assert listProvider != null;
		this.listProvider = listProvider;
		assert settingsProvider != null;
		this.settingsProvider = settingsProvider;
		assert profileProvider != null;
		this.profileProvider = profileProvider;
		assert databaseProvider != null;
		this.databaseProvider = databaseProvider;
		assert cacheProvider != null;
		this.cacheProvider = cacheProvider;
		assert eventProvider != null;
		this.eventProvider = eventProvider;
		assert configProvider != null;
		this.configProvider = configProvider;
	}

	/**
	 * The argument order is passed unchanged to the constructor; reordering two arguments of the
	 * same generic type would compile, so keep this list and the constructor in step.
	 */
	public static MembersInjector<SendDataService> create(
			Provider<BackupListener> sessionProvider,
			Provider<TransferWriter> senderProvider,
			Provider<BackupContactProvider> messageProvider,
			Provider<BackupCalendarProvider> queueProvider,
			Provider<CalendarEventProvider> indexProvider,
			Provider<BackupCallProvider> listProvider,
			Provider<SmsProvider> settingsProvider,
			Provider<SettingsItemProvider> profileProvider,
			Provider<AppSettings> databaseProvider,
			Provider<PersisterFacade> cacheProvider,
			Provider<TaskManager2> eventProvider,
			Provider<NotificationProvider> configProvider
	) {
		return new SendDataServiceInjector(
				sessionProvider,
				senderProvider,
				messageProvider,
				queueProvider,
				indexProvider,
				listProvider,
				settingsProvider,
				profileProvider,
				databaseProvider,
				cacheProvider,
				eventProvider,
				configProvider
		);
	}

	@Override
	public void injectMembers(SendDataService instance) {
		injectFields(instance);
	}

	/**
	 * Assignment is sequential and not rolled back, so a throwing get leaves the earlier fields
	 * filled and the later ones unchanged.
	 */
	public void injectFields(SendDataService instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		instance.progressTracker = sessionProvider.get();
		instance.writeProtocol = senderProvider.get();
		instance.contactProvider = messageProvider.get();
		instance.calendarProvider = queueProvider.get();
		instance.calendarEventProvider = indexProvider.get();
		instance.callLogProvider = listProvider.get();
		// The injector's settingsProvider field fills instance.smsProvider, while
		// instance.settingsProvider is filled from profileProvider on the next line.
		instance.smsProvider = settingsProvider.get();
		instance.settingsProvider = profileProvider.get();
		instance.preferences = databaseProvider.get();
		// cacheProvider supplies the PersisterFacade stored in dataPersister, and eventProvider
		// supplies the TaskManager2 stored in taskManager.
		instance.dataPersister = cacheProvider.get();
		instance.taskManager = eventProvider.get();
		instance.notificationBuilder = configProvider.get();
	}
}
