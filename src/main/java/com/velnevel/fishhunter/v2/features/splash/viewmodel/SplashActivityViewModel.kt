/*
 * Works out whether the stored session is still usable and exposes that result and the device id
 * as LiveData. checkHasValidSession reads the in-memory login flag. When logged out, it clears the
 * user's session id in the database; otherwise it attaches the user to crash reports. Only then
 * does it publish the flag.
 */
package com.velnevel.fishhunter.v2.features.splash.viewmodel

import androidx.lifecycle.MutableLiveData
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.v2.features.base.BaseViewModel
import com.velnevel.fishhunter.v2.repositories.AppSettingRepository
import com.velnevel.fishhunter.v2.utils.CrashlyticsHelper

class SplashActivityViewModel constructor(private val appSettingRepository: AppSettingRepository) : BaseViewModel() {
    var hasValidSession = MutableLiveData<Boolean>()
    var deviceId = MutableLiveData<String>()

    fun retrieveDeviceId() {
        val userID = appSettingRepository.getDeviceId()
        deviceId.value = userID
    }

    fun checkHasValidSession() {
        val currentSessionData = AppInstanceData.myAppData
        val isUserLoggedIn = currentSessionData.isUserLoggedIn
        if (!isUserLoggedIn) { //If user is not logged in set user session id empty for this row in DB
            val myFhDbHelper = AppInstanceData.myFhDbHelper
            val myUserData = AppInstanceData.myUserInfo
            // Writes the emptied session id back to the stored user row, so a later start also
            // sees no session.
            myUserData.userSessionID = ""
            myFhDbHelper.updateUserData(myUserData)
        } else { //Attach the logged in user to crash reports
            CrashlyticsHelper.setUserInfo(AppInstanceData.myUserInfo)
        }

        hasValidSession.value = isUserLoggedIn
    }
}
