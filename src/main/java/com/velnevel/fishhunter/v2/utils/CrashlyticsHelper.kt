package com.velnevel.fishhunter.v2.utils

import com.crashlytics.android.Crashlytics
import com.velnevel.fishhunter.data.UserInfo

object CrashlyticsHelper {

    /**
     * Attaches the user to crash reports; a null user clears the fields.
     */
    fun setUserInfo(userInfo: UserInfo?) {
        Crashlytics.setUserIdentifier(userInfo?.useridx?.toString())
        Crashlytics.setUserEmail(userInfo?.email)
        Crashlytics.setUserName(userInfo?.userScreenName)
    }
}
