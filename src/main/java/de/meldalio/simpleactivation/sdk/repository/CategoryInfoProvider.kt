/*
 * Interface exposing category info through a ReplaySubject, which replays earlier emissions to
 * late subscribers.
 */
package de.meldalio.simpleactivation.sdk.repository

import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import rx.subjects.ReplaySubject

interface CategoryInfoProvider {

    val categoryInfo: ReplaySubject<CategoryInfo>

    fun load()

    fun refresh()
}
