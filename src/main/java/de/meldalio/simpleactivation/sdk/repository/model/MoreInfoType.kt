/*
 * Lists the more-info tutorials. Each one pairs a page count with the resource ids of its picture,
 * title and text arrays.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.R

/**
 * nrOfPages is 3 for the transfer tutorial and 4 for the backup tutorial.
 */
enum class MoreInfoType(val nrOfPages: Int,
            val moreInfoPicturesId: Int,
            val moreInfoTitlesId: Int,
            val moreInfoTextsId: Int)
{
    TRANSFER_MORE_INFO(
        3,
        R.array.more_info_tutorial_pictures,
        R.array.more_info_tutorial_titles,
        R.array.more_info_tutorial_texts
    ),
    BACKUP_MORE_INFO(
        4,
        R.array.backup_more_info_tutorial_pictures,
        R.array.backup_more_info_tutorial_titles,
        R.array.backup_more_info_tutorial_texts
    )
}
