/*
 * Describes a fixed set of data categories, each pairing a numeric id with a string resource and
 * an icon resource. It can be sent through a Parcel. The constructor that reads from a Parcel and
 * writeToParcel must keep the same field order (id, textRes, iconRes), or the values come back
 * swapped.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.os.Parcel
import android.os.Parcelable

import de.meldalio.simpleactivation.sdk.R

data class Category(val id: Int, val textRes: Int, val iconRes: Int) : Parcelable {

  /**
   * Reads the three ints in the order writeToParcel writes them.
   */
  constructor(source: Parcel) : this(source.readInt(), source.readInt(), source.readInt())

  override fun describeContents(): Int = 0

  /**
   * A null parcel is accepted and nothing is written.
   */
  override fun writeToParcel(parcel: Parcel?, flags: Int) {
    parcel?.writeInt(id)
    parcel?.writeInt(textRes)
    parcel?.writeInt(iconRes)
  }

  companion object {

    /**
     * Ids run from 0 to 11 with no gaps.
     */
    val INFO_DATA = Category(0, R.string.app_name, R.mipmap.ic_launcher)

    val APPS = Category(1, R.string.category_apps, R.drawable.icon_cat_apps)

    val CONTACTS = Category(2, R.string.category_contacts, R.drawable.icon_cat_contacts)

    val IMAGES = Category(3, R.string.category_images, R.drawable.icon_cat_photos)

    val VIDEOS = Category(4, R.string.category_videos, R.drawable.icon_cat_videos)

    val MUSIC = Category(5, R.string.category_music, R.drawable.icon_cat_music)

    val DOCUMENTS = Category(6, R.string.category_documents, R.drawable.icon_cat_documents)

    val CALENDAR = Category(7, R.string.category_calendars, R.drawable.icon_cat_calendar)

    val CALL_LOG = Category(8, R.string.category_call_log, R.drawable.icon_cat_call_log)

    val SMS = Category(9, R.string.category_sms, R.drawable.icon_cat_sms)

    val SETTINGS = Category(10, R.string.category_settings, R.drawable.icon_cat_settings)

    /**
     * Shares its text and icon with CALENDAR, so only the id tells them apart. Data class equality
     * compares all three fields, so the two are never equal.
     */
    val CALENDAR_EVENT = Category(11, R.string.category_calendars, R.drawable.icon_cat_calendar)

    @JvmField
    val CREATOR: Parcelable.Creator<Category> = object : Parcelable.Creator<Category> {

      override fun createFromParcel(source: Parcel): Category {
        return Category(source)
      }

      override fun newArray(size: Int): Array<Category?> {
        return arrayOfNulls(size)
      }
    }
  }
}
