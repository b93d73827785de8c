package de.meldalio.simpleactivation.sdk.repository.local

import de.meldalio.simpleactivation.sdk.repository.model.Persister
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem

/**
 * Persister for SettingsItem values. It declares nothing beyond Persister.
 */
interface SettingsPersister : Persister<SettingsItem>
