/*
 * Copies server login results into local models. Each function takes an existing model or creates
 * a new one when it gets null. It overwrites selected fields in place and returns that same
 * object, so a caller that passes an existing instance sees it changed.
 */
package com.velnevel.fishhunter.v2.data

import com.velnevel.fishhunter.data.AppDataModel
import com.velnevel.fishhunter.data.UserInfo
import com.velnevel.fishhunter.utils.CommonFunctions
import com.velnevel.fishhunter.v2.data.response.LoginResponse
import com.velnevel.fishhunter.v2.data.response.UserData

fun mapFromLoginResponse(appData: AppDataModel?, loginType: Int, loginResponse: LoginResponse): AppDataModel {
    val _appData = appData?:AppDataModel()

    _appData.lastLoginType = loginType
    _appData.imageHostingUrl = loginResponse.imageHostingUrl
    _appData.apnsTokenID = loginResponse.tokenKey
    _appData.latestVersion = loginResponse.latestVersion
    // Table versions are read by position: entry 0 becomes the baits version and entry 1 the
    // species version. A list with fewer than two entries throws an out-of-bounds exception before
    // anything is returned.
    _appData.baitsVersion = loginResponse.tableVersion[0].versionNumber
    _appData.speciesVersion = loginResponse.tableVersion[1].versionNumber

    return _appData
}

/**
 * sessionKey always replaces the stored session ID, while userStatus is used only when the server
 * sends no status message.
 */
fun mapFromUserData(userInfo: UserInfo?, sessionKey : String, userStatus : String, userData: UserData): UserInfo {
    val userInfoObj = userInfo?: UserInfo()

    userInfoObj.userSessionID = sessionKey

    userInfoObj.homeCity = userData.homeCity
    userInfoObj.isUserImFollowing = userData.isUserImFollowing
    userInfoObj.isPrivateAccount = userData.isPrivateAccount
    userInfoObj.numberOfPublicPins = userData.numberOfPublicPins
    userInfoObj.numberOfPrivatePins = userData.numberOfPrivatePins
    userInfoObj.numberOfPublicCatches = userData.numberOfPublicCatches
    userInfoObj.numberOfPrivateCatches = userData.numberOfPrivateCatches
    userInfoObj.userLastLocationTimestamp = userData.userLastLocationTimestamp.toDouble()
    // The server's longitude field maps to the Lon field, and both coordinates are narrowed to
    // Float.
    userInfoObj.userLastLocationLon = userData.userLastLocationLng.toFloat()
    userInfoObj.userLastLocationLat = userData.userLastLocationLat.toFloat()
    userInfoObj.hasSonar = userData.hasSonar
    userInfoObj.numberOfFollowings = userData.numberFollowing
    userInfoObj.numberOfFollowers = userData.numberOfFollowers
    userInfoObj.userType = userData.userType
    userInfoObj.useridx = userData.id
    // A missing date of birth is stored as 0.0 rather than left null.
    userInfoObj.userDobTimestamp = userData.userDobTimestamp?.toDouble() ?: 0.0
    // For example, a null userStatusMessage with userStatus "Hi" stores "Hi".
    userInfoObj.userStatusMessage = userData.userStatusMessage ?: userStatus
    userInfoObj.userProfileImage = userData.userProfileImage
    userInfoObj.userProfileImageThumb = userData.userProfileImageThumb
    userInfoObj.userGender = userData.userGender
    userInfoObj.userScreenName = userData.userScreenName
    // The creation time is the local time at mapping, from CommonFunctions, not a value sent by
    // the server.
    userInfoObj.creationTimestamp = CommonFunctions.getUnixTimestamp()

    return userInfoObj
}
