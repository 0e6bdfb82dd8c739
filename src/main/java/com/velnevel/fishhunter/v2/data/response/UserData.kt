/*
 * Holds one user's profile as decoded from JSON, with each field mapped to a key by its
 * SerializedName annotation. It can also be packed into an Android Parcel and rebuilt from one, so
 * it can pass between components. writeToParcel writes the fields in declaration order, and the
 * Parcel constructor reads them back in that same order by position. Both lists must stay in step
 * whenever a field is added, removed or reordered.
 */
package com.velnevel.fishhunter.v2.data.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The keys "id" and "email" fill facebookID and email, which are separate from pk_user.
 * userDobTimestamp and userStatusMessage are the only nullable properties, and neither has a
 * default value.
 */
data class UserData(
    @SerializedName("pk_user") val id: Int = 0,
    @SerializedName("user_screen_name") val userScreenName: String = "",
    @SerializedName("user_profile_image") val userProfileImage: String = "",
    @SerializedName("is_private_account") val isPrivateAccount: Boolean = false,
    @SerializedName("home_city") val homeCity: String = "",
    @SerializedName("user_dob_timestamp") val userDobTimestamp: Long?,
    @SerializedName("user_gender") val userGender: String = "",
    @SerializedName("user_type") val userType: Int = 0,
    @SerializedName("creation_timestamp") val creationTimestamp: Long = 0,
    @SerializedName("user_status_message") val userStatusMessage: String?,
    @SerializedName("user_last_location_lat") val userLastLocationLat: Double = 0.0,
    @SerializedName("user_last_location_lon") val userLastLocationLng: Double = 0.0,
    @SerializedName("user_last_location_timestamp") val userLastLocationTimestamp: Long = 0,
    @SerializedName("isUserFollowingMe") val isUserFollowingMe: Boolean = false,
    @SerializedName("isUserImFollowing") val isUserImFollowing: Boolean = false,
    @SerializedName("isUserBlockingMe") val isUserBlockingMe: Boolean = false,
    @SerializedName("isUserImBlocking") val isUserImBlocking: Boolean = false,
    @SerializedName("has_sonar") val hasSonar: Boolean = false,
    @SerializedName("number_of_public_catches") val numberOfPublicCatches: Int = 0,
    @SerializedName("number_of_private_catches") val numberOfPrivateCatches: Int = 0,
    @SerializedName("number_of_followers") val numberOfFollowers: Int = 0,
    @SerializedName("number_following") val numberFollowing: Int = 0,
    @SerializedName("user_profile_image_thumb") val userProfileImageThumb: String = "",
    @SerializedName("number_of_private_pins") val numberOfPrivatePins: Int = 0,
    @SerializedName("number_of_public_pins") val numberOfPublicPins: Int = 0,

    @SerializedName("id") val facebookID: String = "",
    @SerializedName("email") val email: String = "",

) : Parcelable {
    // Arguments are positional, so each read must match both the write order and the primary
    // constructor's parameter order. Each readString()!! expects the matching string to have been
    // written as non-null.
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString()!!,
        if (parcel.readInt() != 0) parcel.readLong() else null,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readLong(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    // The flags argument is not used, and every field is always written.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(userScreenName)
        parcel.writeString(userProfileImage)
        // Booleans are stored as 1 or 0. The reader treats any nonzero int as true.
        parcel.writeInt(if (isPrivateAccount) 1 else 0)
        parcel.writeString(homeCity)
        // The flag is written even when the value is absent. This keeps every later read aligned:
        // a null costs one int, while a present value costs one int plus one long.
        if (userDobTimestamp != null) {
            parcel.writeInt(1); parcel.writeLong(userDobTimestamp)
        }else{
            parcel.writeInt(0)
        }
        parcel.writeString(userGender)
        parcel.writeInt(userType)
        parcel.writeLong(creationTimestamp)
        parcel.writeString(userStatusMessage)
        parcel.writeDouble(userLastLocationLat)
        parcel.writeDouble(userLastLocationLng)
        parcel.writeLong(userLastLocationTimestamp)
        parcel.writeInt(if (isUserFollowingMe) 1 else 0)
        parcel.writeInt(if (isUserImFollowing) 1 else 0)
        parcel.writeInt(if (isUserBlockingMe) 1 else 0)
        parcel.writeInt(if (isUserImBlocking) 1 else 0)
        parcel.writeInt(if (hasSonar) 1 else 0)
        parcel.writeInt(numberOfPublicCatches)
        parcel.writeInt(numberOfPrivateCatches)
        parcel.writeInt(numberOfFollowers)
        parcel.writeInt(numberFollowing)
        parcel.writeString(userProfileImageThumb)
        parcel.writeInt(numberOfPrivatePins)
        parcel.writeInt(numberOfPublicPins)
        parcel.writeString(facebookID)
        parcel.writeString(email)
    }

    // Returning 0 reports that the parcel carries no special contents such as file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Android looks up the companion named CREATOR to rebuild instances. createFromParcel hands
    // the Parcel to the secondary constructor.
    companion object CREATOR : Parcelable.Creator<UserData> {
        override fun createFromParcel(parcel: Parcel): UserData {
            return UserData(parcel)
        }

        /**
         * Returns an array of the requested size with every slot set to null.
         */
        override fun newArray(size: Int): Array<UserData?> {
            return arrayOfNulls(size)
        }
    }
}
