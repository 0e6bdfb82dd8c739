/*
 * Builds the two Retrofit clients the app injects through Koin, registered under the PUBLIC_API
 * and AUTH_API qualifiers. Both share one Gson, the base URL and the RxJava2 call adapter. A
 * request on the session client first passes addSessionId, which appends the session id to form
 * bodies. It then reaches checkApiError, which sends it on and reads the reply. A reply reporting
 * a failure is closed and turned into an exception, so callers' Rx streams see an error instead of
 * a body.
 */
package com.velnevel.fishhunter.v2.di

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.v2.data.response.ApiError
import com.velnevel.fishhunter.v2.network.ApiException
import com.velnevel.fishhunter.v2.network.InvalidSessionException
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * PUBLIC_API serves the calls made before a session exists (login, sign-up, password reset);
 * AUTH_API also sends the logged-in user's SessionID with every form.
 */
val remoteModule = module {
    single(named(NetworkConstants.PUBLIC_API)) { provideRetrofit(provideOkHttpClient(withSession = false)) }
    single(named(NetworkConstants.AUTH_API)) { provideRetrofit(provideOkHttpClient(withSession = true)) }
}

/**
 * One Gson instance serves both the response converter and the error peek in checkApiError, so
 * both parse bodies the same way.
 */
private val gson = Gson()

private fun provideRetrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
    .baseUrl(NetworkConstants.BASE_URL)
    .client(client)
    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    .addConverterFactory(GsonConverterFactory.create(gson))
    .build()

/**
 * Application interceptors run in the order they are added. On the session client the session id
 * is therefore in the form before checkApiError proceeds with the request.
 */
private fun provideOkHttpClient(withSession: Boolean): OkHttpClient = OkHttpClient.Builder().apply {
    if (withSession) addInterceptor(Interceptor { addSessionId(it) })
    addInterceptor(Interceptor { checkApiError(it) })
}.build()

private fun addSessionId(chain: Interceptor.Chain): Response {
    val request = chain.request()
    // Only form bodies are rewritten; a request with no body or a non-form body goes out
    // unchanged.
    val form = request.body as? FormBody ?: return chain.proceed(request)
    val body = FormBody.Builder().apply {
        // Pairs are copied already encoded with addEncoded, so their values are not
        // percent-encoded a second time.
        for (i in 0 until form.size) addEncoded(form.encodedName(i), form.encodedValue(i))
        // The session field goes after the caller's fields; a null session id is sent as an empty
        // value.
        add(NetworkConstants.KEY_SESSION_ID, AppInstanceData.myUserInfo.userSessionID ?: "")
    }.build()
    // post() sets the method to POST along with the new body.
    return chain.proceed(request.newBuilder().post(body).build())
}

/**
 * Failures come back as {"result":"false","error":"..."}: a session error becomes
 * InvalidSessionException, any other error an ApiException carrying the server's message.
 */
private fun checkApiError(chain: Interceptor.Chain): Response {
    val response = chain.proceed(chain.request())
    val apiError = try {
        // peekBody copies the body without consuming it, so Retrofit's converter can still read
        // the same response. Long.MAX_VALUE lets the copy hold the whole body.
        gson.fromJson(response.peekBody(Long.MAX_VALUE).string(), ApiError::class.java)
    } catch (e: JsonParseException) {
        // A body that is not valid JSON for ApiError counts as no error. An empty body makes
        // fromJson return null, which is also passed through.
        null
    }
    val error = apiError?.error
    // For example, resultBool true, or a missing error text, returns the response untouched.
    if (apiError == null || apiError.resultBool || error == null) return response
    // The caller never receives this response, so it is closed here before the exception
    // propagates.
    response.close()
    throw when (error) {
        // Both session codes map to one exception type, so callers handle an undefined and an
        // invalid session alike.
        NetworkConstants.ERROR_UNDEFINED_SESSION, NetworkConstants.ERROR_INVALID_SESSION -> InvalidSessionException()
        else -> ApiException(error)
    }
}
