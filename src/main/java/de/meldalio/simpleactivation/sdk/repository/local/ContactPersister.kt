package de.meldalio.simpleactivation.sdk.repository.local

import de.meldalio.simpleactivation.sdk.repository.model.Contact
import de.meldalio.simpleactivation.sdk.repository.model.Persister

/**
 * Persister for Contact items. It adds no members of its own.
 */
interface ContactPersister : Persister<Contact>
