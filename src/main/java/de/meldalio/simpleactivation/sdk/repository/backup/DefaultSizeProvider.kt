/*
 * Supplies fixed size estimates, each a multiple of Size.KB, that the backup providers use. SMS
 * entries count as 25 KB each, and settings entries get 50 KB added to their real size.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import de.meldalio.simpleactivation.sdk.repository.model.Size

/**
 * Class to approximate the size of certain backups depending on their type.
 */
class DefaultSizeProvider: SizeProvider {
    override fun getSmallItemSize(): Long {
        return Size.KB * 10
    }

    override fun getMediumItemSize(): Long {
        return Size.KB * 30
    }

    override fun getLargeItemSize(): Long {
        return Size.KB * 90
    }

    override fun getSmsSize(): Long {
        return Size.KB * 25
    }

    override fun getTinyItemSize(): Long {
        return Size.KB * 3
    }

    override fun getDefaultItemSize(): Long {
        return Size.KB * 50
    }
}
