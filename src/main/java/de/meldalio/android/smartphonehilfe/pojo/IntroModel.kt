/*
 * Holds three Int values, header, text and drawable, and makes them Parcelable so they can travel
 * through a Parcel. The secondary constructor reads them back in the order that writeToParcel
 * writes them.
 */
package de.meldalio.android.smartphonehilfe.pojo

import android.os.Parcel
import android.os.Parcelable

data class IntroModel(val header: Int, val text:Int, val drawable:Int) : Parcelable
{
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int)
    {

        // The write order must match the read order in the Parcel constructor, or the values land
        // in the wrong fields on restore.
        parcel.writeInt(header)
        parcel.writeInt(text)
        parcel.writeInt(drawable)
    }

    override fun describeContents(): Int
    {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IntroModel>
    {
        override fun createFromParcel(parcel: Parcel): IntroModel
        {
            return IntroModel(parcel)
        }

        override fun newArray(size: Int): Array<IntroModel?>
        {
            return arrayOfNulls(size)
        }
    }
}
