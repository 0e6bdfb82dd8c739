/*
 * Pairs a table name with a version number. Gson reads these from snake_case keys, and Parcel
 * carries them as a string followed by an int.
 */
package com.velnevel.fishhunter.v2.data.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TableVersion(
    @SerializedName("version_name") val versionName: String,
    @SerializedName("version_number") val versionNumber: Int
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<TableVersion> {
        override fun createFromParcel(parcel: Parcel): TableVersion {
            return TableVersion(parcel)
        }

        override fun newArray(size: Int): Array<TableVersion?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads name then number, mirroring writeToParcel; a null name throws.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt()
    )

    /**
     * LoginResponse calls this for each list entry, so both fields must stay in this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(versionName)
        parcel.writeInt(versionNumber)
    }

    override fun describeContents(): Int {
        return 0
    }
}
