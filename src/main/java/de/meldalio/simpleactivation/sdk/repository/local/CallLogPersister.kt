package de.meldalio.simpleactivation.sdk.repository.local

import de.meldalio.simpleactivation.sdk.repository.model.Call
import de.meldalio.simpleactivation.sdk.repository.model.Persister

/**
 * Persister for Call items. It declares nothing beyond Persister.
 */
interface CallLogPersister : Persister<Call>
