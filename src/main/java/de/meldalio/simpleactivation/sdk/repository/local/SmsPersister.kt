package de.meldalio.simpleactivation.sdk.repository.local

import de.meldalio.simpleactivation.sdk.repository.model.Persister
import de.meldalio.simpleactivation.sdk.repository.model.Sms

/**
 * Persist sms history
 */
interface SmsPersister : Persister<Sms> {

    /**
     * In DefaultSmsPersister this deletes the SMS category file only. Cached items stay in memory.
     */
    fun deleteFile()
}
