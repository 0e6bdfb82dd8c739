/*
 * Models a login reply that Gson fills from snake_case keys, and that can pass through a Parcel.
 * writeToParcel writes the scalar fields, then the table-version count and each entry, then the
 * user data. The private constructor must read them back in exactly that order, because a Parcel
 * keeps no field names.
 */
package com.velnevel.fishhunter.v2.data.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("login") val loginStatus: Int,
    @SerializedName("session_key") val sessionkey: String?,
    @SerializedName("latest_version") val latestVersion: String,
    @SerializedName("image_hosting_url") val imageHostingUrl: String,
    @SerializedName("token_key") val tokenKey: String,
    @SerializedName("user_status") val userStatus: String,
    @SerializedName("table_version") val tableVersion: ArrayList<TableVersion>,
    @SerializedName("user_data") val userData: UserData
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<LoginResponse> {
        override fun createFromParcel(parcel: Parcel): LoginResponse {
            return LoginResponse(parcel)
        }

        override fun newArray(size: Int): Array<LoginResponse?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Only sessionkey may be null; the other strings are asserted non-null and throw on null.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.let {
            // The count that writeToParcel wrote comes first; with 0 the loop is skipped and the
            // list stays empty.
            val size: Int = it.readInt()
            val tempTableVersionList = ArrayList<TableVersion>(size)
            for (i: Int in 0 until size) {
                // Each entry reads from the shared parcel position and moves it past that entry's
                // fields.
                val tempTableVersion = TableVersion.CREATOR.createFromParcel(parcel)
                tempTableVersionList.add(tempTableVersion)
            }
            tempTableVersionList
        },
        UserData.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(loginStatus)
        parcel.writeString(sessionkey)
        parcel.writeString(latestVersion)
        parcel.writeString(imageHostingUrl)
        parcel.writeString(tokenKey)
        parcel.writeString(userStatus)
        // Writes the size before the entries so the reader knows how many TableVersion entries to
        // read, for example 3 then three name-number pairs.
        parcel.writeInt(tableVersion.size)
        tableVersion.forEach { it.writeToParcel(parcel, 0) }
        // Written last to match the constructor's final read.
        userData.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }
}
