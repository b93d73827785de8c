package de.meldalio.simpleactivation.sdk.ui.more

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import de.meldalio.simpleactivation.sdk.repository.model.MoreInfoType

/**
 * Pages are numbered from 0, and the count comes from nrOfPages of the type. Every page gets
 * its position and the same type ordinal.
 */
class MoreInfoPagerAdapter(
        private val context: Context,
        fragmentManager: FragmentManager,
        private val infoType: Int)
    : FragmentPagerAdapter(fragmentManager) {

    override fun getCount(): Int = MoreInfoType.values()[infoType].nrOfPages

    override fun getItem(position: Int): Fragment = MoreInfoPageFragment.newInstance(position, infoType)
}
