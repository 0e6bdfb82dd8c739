/*
 * Holds the fields of a Facebook login request. The SerializedName keys give the JSON names when
 * Gson converts it. It implements Parcelable by hand so it can travel in a Bundle or Intent. The
 * fields are written in one fixed order, and CREATOR reads them back in that same order.
 */
package com.velnevel.fishhunter.v2.data.request

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class FacebookLoginRequest(@SerializedName("AppID") val appId: String,
                                @SerializedName("AppVersion") val versionName: String ="",
                                @SerializedName("AppClientID") val clientId: String,
                                @SerializedName("ClientOsVersion") val osVersion: String,
                                @SerializedName("FbID") val id: String,
                                @SerializedName("FbEmail") val email: String,
                                @SerializedName("DeviceTokenID") val deviceToken: String?=null) : Parcelable {

    /**
     * Writes all seven strings in declaration order; deviceToken may be written as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(appId)
        writeString(versionName)
        writeString(clientId)
        writeString(osVersion)
        writeString(id)
        writeString(email)
        writeString(deviceToken)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FacebookLoginRequest> = object : Parcelable.Creator<FacebookLoginRequest> {
            // The reads mirror the write order. The !! on each of the first six throws
            // NullPointerException if the parcel holds null there, while deviceToken stays
            // nullable.
            override fun createFromParcel(source: Parcel): FacebookLoginRequest = FacebookLoginRequest(
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()
            )

            // Returns an array of nulls of the given size, as Parcelable.Creator requires.
            override fun newArray(size: Int): Array<FacebookLoginRequest?> = arrayOfNulls(size)
        }
    }
}
