/*
 * Registers the app's repositories in a Koin module, binding each repository interface to its
 * implementation. Each network-backed repository gets a Retrofit service interface built by one of
 * the private helpers below, from a Retrofit instance that Koin looks up by name. Authentication
 * uses the "PUBLIC_API" client, and the other network repositories use "AUTH_API". Those Retrofit
 * instances and the "default_preference" helper must be registered in the same Koin graph, or
 * resolution fails when the repository is first requested.
 */
package com.velnevel.fishhunter.v2.repositories.di

import com.velnevel.fishhunter.v2.network.AuthenticationService
import com.velnevel.fishhunter.v2.network.GcmService
import com.velnevel.fishhunter.v2.network.HelpService
import com.velnevel.fishhunter.v2.network.InAppReviewService
import com.velnevel.fishhunter.v2.network.SourceProviderService
import com.velnevel.fishhunter.v2.repositories.AppSettingRepository
import com.velnevel.fishhunter.v2.repositories.AppSettingRepositoryImpl
import com.velnevel.fishhunter.v2.repositories.AuthenticationRepository
import com.velnevel.fishhunter.v2.repositories.AuthenticationRepositoryImpl
import com.velnevel.fishhunter.v2.repositories.GcmRepository
import com.velnevel.fishhunter.v2.repositories.GcmRepositoryImpl
import com.velnevel.fishhunter.v2.repositories.HelpSupportRepository
import com.velnevel.fishhunter.v2.repositories.HelpSupportRepositoryImpl
import com.velnevel.fishhunter.v2.repositories.InAppReviewRepository
import com.velnevel.fishhunter.v2.repositories.InAppReviewRepositoryImpl
import com.velnevel.fishhunter.v2.repositories.SourceProviderRepository
import com.velnevel.fishhunter.v2.repositories.SourceProviderRepositoryImpl
import org.koin.android.ext.koin.androidApplication
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

val repositoryModule = module{
    // Declared as single, so one repository and one service proxy are shared for the life of the
    // Koin container.
    single<SourceProviderRepository> {
        SourceProviderRepositoryImpl(sourceProviderService = sourceProviderService(retrofitClient = get(qualifier = named("AUTH_API"))))
    }

    // Declared as factory, so every injection builds a new repository and calls Retrofit.create
    // again.
    factory<GcmRepository> {
        GcmRepositoryImpl(gcmService = gcmService(retrofitClient = get(qualifier = named("AUTH_API"))))
    }

    factory<AuthenticationRepository> {
        // androidApplication() only works if Koin was started with an Android context. Otherwise
        // this definition throws when it is resolved.
        AuthenticationRepositoryImpl(
            context = androidApplication(),
            authService = authService(retrofitClient = get(qualifier = named("PUBLIC_API"))),
            preferenceHelper = get(qualifier = named("default_preference"))
        )
    }

    factory<AppSettingRepository> {
        // Reads settings through the shared preference helper only, so it needs no Retrofit
        // client.
        AppSettingRepositoryImpl(preferenceHelper = get(qualifier = named("default_preference")))
    }

    factory<HelpSupportRepository> {
        HelpSupportRepositoryImpl(helpService = helpService(retrofitClient = get(qualifier = named("AUTH_API"))))
    }

    factory<InAppReviewRepository> {
        InAppReviewRepositoryImpl(inAppReviewService = inAppReviewService(retrofitClient = get(qualifier = named("AUTH_API"))))
    }

}
/**
 * Retrofit.create validates that the argument is an interface and returns a proxy that turns its
 * annotated methods into HTTP calls.
 */
private fun sourceProviderService(retrofitClient: Retrofit): SourceProviderService {
    return retrofitClient.create(SourceProviderService::class.java)
}
private fun gcmService(retrofitClient: Retrofit): GcmService {
    return retrofitClient.create(GcmService::class.java)
}

private fun authService(retrofitClient: Retrofit): AuthenticationService {
    return retrofitClient.create(AuthenticationService::class.java)
}

private fun helpService(retrofitClient: Retrofit): HelpService {
    return retrofitClient.create(HelpService::class.java)
}

private fun inAppReviewService(retrofitClient: Retrofit): InAppReviewService {
    return retrofitClient.create(InAppReviewService::class.java)
}
