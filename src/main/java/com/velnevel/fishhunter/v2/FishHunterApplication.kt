/*
 * Application class that starts app-wide services once per process. onCreate stores the instance
 * in the companion, reads the version name, plants the logging tree and starts Koin. It then
 * registers crash reporting and AppsFlyer attribution. uploadSourceProviderList resolves its
 * repository from Koin and, on success, updates AppInstanceData.
 */
package com.velnevel.fishhunter.v2

import androidx.multidex.MultiDexApplication

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.utils.ReleaseTree
import com.velnevel.fishhunter.v2.di.startKoinDi
import com.velnevel.fishhunter.v2.repositories.SourceProviderRepository
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.google.analytics.tracking.android.GoogleAnalytics
import com.google.analytics.tracking.android.Tracker

import io.fabric.sdk.android.Fabric
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableCompletableObserver

import org.koin.core.KoinComponent
import org.koin.core.get

import timber.log.Timber

open class FishHunterApplication: MultiDexApplication(), KoinComponent {
    /**
     * Lazy, so GoogleAnalytics is created only when the tracker is first read. The tracking id
     * comes from string resources.
     */
    val googleAnalyticsTracker: Tracker by lazy {
        GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId))
    }
    lateinit var currentAppVersion: String

    companion object {
        /**
         * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var instance: FishHunterApplication
            private set
    }


    override fun onCreate() {
        super.onCreate()
        instance = this
        // Version name of the installed package. Flags 0 request no extra package details.
        currentAppVersion = packageManager.getPackageInfo(packageName, 0).versionName
        /* Log */
        Timber.plant(ReleaseTree())
        // Must come before uploadSourceProviderList runs, because that method resolves
        // SourceProviderRepository with Koin's get.
        startKoinDi(applicationContext)

        setupCrashlytics()
        setupAppsFlyer()
    }

    /* Setup Crashlytics */
    private fun setupCrashlytics() {
        val core = CrashlyticsCore.Builder()
            .disabled(false)
            .build()
        // Crash reporting is explicitly enabled through disabled(false) and registered with Fabric
        // for this application.
        Fabric.with(this, Crashlytics.Builder().core(core).build())
    }

    private fun setupAppsFlyer() {
        val conversionDataListener = object : AppsFlyerConversionListener {
            override fun onInstallConversionDataLoaded(conversionData: MutableMap<String, String>) {
                // Logs every attribution key with its value, one debug line per entry.
                conversionData.let { map ->
                    map.keys.forEach { attrName ->
                        Timber.d("AppsFlyer: attribute: $attrName  = ${map[attrName]}")
                    }
                }
            }

            override fun onInstallConversionFailure(errorMessage: String) {
                Timber.d("AppsFlyer: error getting conversion data: $errorMessage")
            }

            // App-open attribution data is ignored.
            override fun onAppOpenAttribution(map: MutableMap<String, String>) {
            }

            override fun onAttributionFailure(errorMessage: String) {
                Timber.d("AppsFlyer: error onAttributionFailure : $errorMessage")
            }
        }

        // Uninstall tracking is configured before init. Tracking starts only after init has
        // registered the conversion listener.
        AppsFlyerLib.getInstance().run {
            enableUninstallTracking("YOUR_GCM_SENDER_ID")
            init("YOUR_APPSFLYER_DEV_KEY", conversionDataListener, applicationContext)
            startTracking(this@FishHunterApplication)
        }

    }

    /* Send Source Provider List */
    fun uploadSourceProviderList(providerList: String) {
        /* Inject repository */
        val sourceProviderRepository by lazy { get<SourceProviderRepository>()}
        // The callbacks below run on the main thread, and the start of the upload is logged at
        // subscription.
        sourceProviderRepository.uploadSourceProviderList(providerList)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { Timber.d("Uploading Source Provider List") }
            .subscribe(object : DisposableCompletableObserver() {
                override fun onComplete() {
                    Timber.d("Success to upload Source Provider List")
                    // Only a completed upload clears the pending flag and resets the stored
                    // country code entry. On error, both are left as they were.
                    AppInstanceData.mustSendSourceProviderList = false
                    AppInstanceData.myFhDbHelper.resetCountryCodeEntry()
                }

                override fun onError(e: Throwable) {
                    Timber.d("Failed to upload Source Provider List")
                    Timber.e(e)
                }
            })
    }

}
