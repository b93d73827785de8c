/*
 * Declares an Sms restorer that can also restore a whole list, reporting progress against a total
 * and base.
 */
package de.meldalio.simpleactivation.sdk.repository.calllog

import de.meldalio.simpleactivation.sdk.repository.model.Restorer
import de.meldalio.simpleactivation.sdk.repository.model.Sms

interface SmsBatchRestorer : Restorer<Sms> {
    @Throws(InterruptedException::class)
    fun restoreAll(smsList: List<Sms>, total: Int, progressBase: Int)
}
