package com.velnevel.fishhunter.core.network

import com.velnevel.fishhunter.data.DeviceRegisterDTO
import com.velnevel.fishhunter.data.FishSpeciesDetailResultDTO
import com.velnevel.fishhunter.data.FishSpeciesListResultDTO
import com.velnevel.fishhunter.data.HelpSubmissionRequest
import com.velnevel.fishhunter.data.HelpSubmissionResultDTO
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The app's own server API used by the Compose screens. Paths are relative to the API base URL.
 */
interface FishHunterNetworkService {

    @POST("GetSpeciesList")
    fun fetchFishSpeciesList(): Single<FishSpeciesListResultDTO>

    @FormUrlEncoded
    @POST("GetSpeciesDetails")
    fun getFishSpeciesDetail(@Field("SpeciesIDX") id: Int): Single<FishSpeciesDetailResultDTO>

    /**
     * The form is sent as a JSON body {issue, model, description}.
     */
    @POST("FishHunterSupportSubmission")
    fun submitSupportForm(@Body request: HelpSubmissionRequest): Single<HelpSubmissionResultDTO>

    @FormUrlEncoded
    @POST("c2dm/register.php")
    fun registerDevice(
        @Field("OS") os: String,
        @Field("DeviceID") uuid: String,
        @Field("RegistrationID") token: String,
        @Field("AppName") appName: String,
        @Field("AppVersion") appVersion: String,
        @Field("Extra") extra: String
    ): Single<DeviceRegisterDTO>
}
