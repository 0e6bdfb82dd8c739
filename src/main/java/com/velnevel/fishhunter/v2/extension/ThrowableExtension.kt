/*
 * Maps a network failure to a user-facing string resource id, logging the user out when the
 * session is invalid.
 */
package com.velnevel.fishhunter.v2.extension

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.v2.network.InvalidSessionException
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.UnknownServiceException

fun Throwable.errorMessageId(defaultMsgId: Int? = null) = when (this) {
    is UnknownHostException -> R.string.you_need_a_valid_internet_connection
    is ConnectException -> R.string.error_message_server_down
    is UnknownServiceException -> R.string.the_server_did_not_return_any_results
    is InvalidSessionException -> {
        // Side effect: marks the user logged out, clears the session id and persists both, so the
        // session ends even if the returned message is never shown.
        AppInstanceData.myAppData.setIsUserLoggedIn(false)
        AppInstanceData.myUserInfo.setUserSessionID("")
        AppInstanceData.myFhDbHelper.updateAppDataFromModel(AppInstanceData.myAppData)
        AppInstanceData.myFhDbHelper.updateUserData(AppInstanceData.myUserInfo)
        R.string.your_session_is_invalid_you_must_login_again
    }
    else -> defaultMsgId ?: R.string.error_message_default_network_error
}
