/*
 * Carries an id and an email as a Parcelable, writing both strings in a fixed order and reading
 * them back in the same order.
 */
package com.velnevel.fishhunter.v2.data.response

import android.os.Parcel
import android.os.Parcelable

data class FacebookUserResponse(
    val id: String,
    val email: String
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<FacebookUserResponse> {
        override fun createFromParcel(parcel: Parcel): FacebookUserResponse {
            return FacebookUserResponse(parcel)
        }

        override fun newArray(size: Int): Array<FacebookUserResponse?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads id then email, mirroring writeToParcel; a null string from the parcel throws here.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(email)
    }

    override fun describeContents(): Int {
        return 0
    }
}
