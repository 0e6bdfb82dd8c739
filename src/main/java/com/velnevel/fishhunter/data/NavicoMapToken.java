/*
 * Access token model that Gson fills from the issued_at, access_token and expires_in keys, keeping
 * each as a string, and that passes between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must write and read the three strings in the same order, because a Parcel
 * is read back by position. The timestamp and lifespan getters parse their strings to Long on each
 * call.
 */
package com.velnevel.fishhunter.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NavicoMapToken implements Parcelable {
    @SerializedName("issued_at")
    private String issuedTimestamp;

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("expires_in")
    private String accessTokenLifespan;

    protected NavicoMapToken(Parcel in) {
        this.issuedTimestamp =in.readString();
        this.accessToken =in.readString();
        this.accessTokenLifespan =in.readString();
    }
    public static final Creator<NavicoMapToken> CREATOR = new Creator<NavicoMapToken>() {
        @Override
        public NavicoMapToken createFromParcel(Parcel in) {
            return new NavicoMapToken(in);
        }

        @Override
        public NavicoMapToken[] newArray(int size) {
            return new NavicoMapToken[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.issuedTimestamp);
        dest.writeString(this.accessToken);
        dest.writeString(this.accessTokenLifespan);
    }

    public Long getIssuedTimestamp() {
        // Long.valueOf throws NumberFormatException if the string is null or is not a decimal
        // integer, for example "1.5".
        return Long.valueOf(issuedTimestamp);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Long getAccessTokenLifespan() {
        return Long.valueOf(accessTokenLifespan);
    }

    @Override
    public String toString() {
        return "NavicoMapToken{" +
                "issuedTimestamp='" + issuedTimestamp + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", accessTokenLifespan='" + accessTokenLifespan + '\'' +
                '}';
    }
}
