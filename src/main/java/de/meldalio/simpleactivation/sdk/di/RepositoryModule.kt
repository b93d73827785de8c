/*
 * Builds the persisters for contacts, calendars, calendar events, call logs, SMS and settings,
 * each wrapping the FileRepository it is handed. It also combines them into one PersisterFacade.
 * The facade provider takes one of each persister as a parameter, so the single providers feed it
 * and their order in the class does not matter. Every provider is marked @Singleton, so a
 * container that honours javax.inject scopes keeps one instance of each.
 */
package de.meldalio.simpleactivation.sdk.di

import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.repository.local.CalendarEventPersister
import de.meldalio.simpleactivation.sdk.repository.local.CalendarEventPersisterImpl
import de.meldalio.simpleactivation.sdk.repository.local.CalendarPersister
import de.meldalio.simpleactivation.sdk.repository.local.CalendarPersisterImpl
import de.meldalio.simpleactivation.sdk.repository.local.CallLogPersister
import de.meldalio.simpleactivation.sdk.repository.local.CallLogPersisterImpl
import de.meldalio.simpleactivation.sdk.repository.local.ContactPersister
import de.meldalio.simpleactivation.sdk.repository.local.ContactPersisterImpl
import de.meldalio.simpleactivation.sdk.repository.local.DefaultDataPersister
import de.meldalio.simpleactivation.sdk.repository.local.DefaultSmsPersister
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade
import de.meldalio.simpleactivation.sdk.repository.local.SettingsPersister
import de.meldalio.simpleactivation.sdk.repository.local.SettingsPersisterImpl
import de.meldalio.simpleactivation.sdk.repository.local.SmsPersister
import javax.inject.Singleton

/**
 * Provides the persister implementations of the SimpleActivation SDK,
 * each backed by the storage manager, and the [PersisterFacade] that combines them.
 */
class RepositoryModule {

    /**
     * Returns the interface type, so provideDataPersister and other callers depend on
     * ContactPersister rather than on ContactPersisterImpl.
     */
    @Singleton
    fun provideContactPersister(
        storageManager: FileRepository
    ): ContactPersister {
        return ContactPersisterImpl(storageManager)
    }

    /**
     * The facade receives the raw FileRepository alongside the six typed persisters, so it can
     * reach storage both directly and through them.
     */
    @Singleton
    fun provideDataPersister(
        storageManager: FileRepository,
        contactPersister: ContactPersister,
        calendarPersister: CalendarPersister,
        calendarEventPersister: CalendarEventPersister,
        callLogPersister: CallLogPersister,
        smsPersister: SmsPersister,
        settingsPersister: SettingsPersister
    ): PersisterFacade {
        // Named arguments tie each persister to its constructor parameter explicitly.
        return DefaultDataPersister(
            storageManager = storageManager,
            contactPersister = contactPersister,
            calendarPersister = calendarPersister,
            calendarEventPersister = calendarEventPersister,
            callLogPersister = callLogPersister,
            smsPersister = smsPersister,
            settingsPersister = settingsPersister
        )
    }

    /**
     * Calendars and their events get separate persisters, both over the same FileRepository
     * parameter.
     */
    @Singleton
    fun provideCalendarPersister(
        storageManager: FileRepository
    ): CalendarPersister {
        return CalendarPersisterImpl(storageManager)
    }

    @Singleton
    fun provideCalendarEventPersister(
        storageManager: FileRepository
    ): CalendarEventPersister {
        return CalendarEventPersisterImpl(storageManager)
    }

    @Singleton
    fun provideCallLogPersister(
        storageManager: FileRepository
    ): CallLogPersister {
        return CallLogPersisterImpl(storageManager)
    }

    /**
     * The SMS persister is the only single provider here whose implementation class is a
     * DefaultSmsPersister rather than an Impl class.
     */
    @Singleton
    fun provideSmsPersister(
        storageManager: FileRepository
    ): SmsPersister {
        return DefaultSmsPersister(storageManager)
    }

    /**
     * Settings are stored through the same FileRepository as the data persisters.
     */
    @Singleton
    fun provideSettingsPersister(
        storageManager: FileRepository
    ): SettingsPersister {
        return SettingsPersisterImpl(storageManager)
    }
}
