/*
 * Sends a support form through the help service. It combines the caller's issue, sonar model and
 * text with the current user index, device maker and model, OS release and default-locale
 * language, all read when the method is called.
 */
package com.velnevel.fishhunter.v2.repositories

import android.os.Build

import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.v2.data.response.SimpleResult
import com.velnevel.fishhunter.v2.network.HelpService

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.Locale

class HelpSupportRepositoryImpl(private val helpService: HelpService): HelpSupportRepository {
    override fun submitSupportForm(
        issue: String,
        sonarModel: String,
        supportContent: String
    ): Single<SimpleResult> {
        // If no user info is loaded, the safe call gives null and toString sends the text "null".
        // subscribeOn runs the request on the IO scheduler.
        return helpService.submitSupportForm(
            userIdx = AppInstanceData.myUserInfo?.useridx.toString(),
            appVersion = "1.2.8",
            deviceType = Build.MANUFACTURER + " " + Build.MODEL,
            osVersion = "Android " + Build.VERSION.RELEASE,
            language = Locale.getDefault().language,
            issue = issue,
            sonarModel = sonarModel,
            supportContent = supportContent
        ).subscribeOn(Schedulers.io())
    }
}
