package de.meldalio.simpleactivation.sdk.repository.backup

/**
 * Estimated sizes of records that have no file size of their own. The record sizes below are the
 * ones the providers put into the category estimates, so progress reported with them adds up to
 * the estimate: a calendar is medium plus small per event, a contact large plus its photo, a
 * setting default plus its file, a call tiny, a message the SMS size.
 */
interface SizeProvider {
    fun getTinyItemSize(): Long

    fun getSmallItemSize(): Long

    fun getMediumItemSize(): Long

    fun getLargeItemSize(): Long

    fun getSmsSize(): Long

    fun getDefaultItemSize(): Long

    /** The size of one call log entry. */
    fun getSize(): Long = getTinyItemSize()

    fun calendarSize(): Long = getMediumItemSize()

    fun calendarEventSize(): Long = getSmallItemSize()

    fun callLogSize(): Long = getSize()

    fun contactsSize(): Long = getLargeItemSize()

    fun contactSize(): Long = contactsSize()

    fun settingsSize(): Long = getDefaultItemSize()

    fun smsSize(): Long = getSmsSize()
}
