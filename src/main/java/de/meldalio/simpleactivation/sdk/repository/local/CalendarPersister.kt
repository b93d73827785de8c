package de.meldalio.simpleactivation.sdk.repository.local

import de.meldalio.simpleactivation.sdk.repository.model.Calendar
import de.meldalio.simpleactivation.sdk.repository.model.Persister

/**
 * Persister for Calendar items. It adds no members of its own.
 */
interface CalendarPersister : Persister<Calendar>
