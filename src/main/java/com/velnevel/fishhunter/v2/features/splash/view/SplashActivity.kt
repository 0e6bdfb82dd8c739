package com.velnevel.fishhunter.v2.features.splash.view

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.lifecycle.Observer
import com.velnevel.fishhunter.CatchesV2Activity
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.TweetActivity
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.utils.CommonFunctions
import com.velnevel.fishhunter.v2.features.base.BaseActivity
import com.velnevel.fishhunter.v2.features.login.view.LoginActivity
import com.velnevel.fishhunter.v2.features.splash.viewmodel.SplashActivityViewModel
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Splash screen of application.
 */

class SplashActivity : BaseActivity() {
    private val viewModel: SplashActivityViewModel by viewModel()
    private val handler = Handler()

    companion object {
        private const val RQS_GooglePlayServices = 1
        private const val SPLASH_DISPLAY_LENGTH = 1500L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Deep-link handling runs before setContentView so that an instance only brought to front
        // finishes without inflating the layout or subscribing to the session result.
        val shouldReturnBack = handleDeepLinking()
        if (shouldReturnBack) {
            return
        }

        setContentView(R.layout.splash_layout_new)
        // Subscribing here, before onResume runs the session check, means the observer is already
        // registered when the first result is set.
        subscribeDataStreams(viewModel)
        viewModel.retrieveDeviceId()
    }

    override fun onResume() {
        super.onResume()

        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val statusCode = googleApiAvailability.isGooglePlayServicesAvailable(applicationContext)
        // Recomputed and stored globally on every resume, so returning after installing or
        // updating Play services is picked up.
        AppInstanceData.hasGoogleService = statusCode == ConnectionResult.SUCCESS

        if (AppInstanceData.hasGoogleService) {
            // Runs on every resume, and each call sets a new value that the observer turns into
            // another delayed navigation.
            viewModel.checkHasValidSession()
        } else {
            // Request code 1 is passed with the Play services error dialog.
            val dialog = googleApiAvailability.getErrorDialog(this, statusCode, RQS_GooglePlayServices)
            dialog?.show()
        }
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Check if application is being open from notifications and remove all notifications badges.
     * If activity has been opened and now it is being called again, close activity and go to
     * last activity in screen.
     * @return boolean
     */
    private fun handleDeepLinking(): Boolean {
        // Opening from a notification clears every notification this app has posted, not only the
        // tapped one.
        if (intent.hasExtra("STARTED_FROM_NOTIFICATION")) {
            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.cancelAll()
        }

        val intent = intent
        val flags = intent.flags
        // Bitwise test: true whenever the brought-to-front flag is set, regardless of other flags.
        if (flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            // Activity was brought to front and not created,
            // Thus finishing this will get us to the last viewed activity
            finish()
            return true
        }
        return false
    }

    /**
     * Once the session check reports a result, waits for the splash delay and then opens
     * the catches screen or the login screen.
     */
    private fun subscribeDataStreams(viewModel: SplashActivityViewModel) {
        viewModel.hasValidSession.observe(this, Observer<Boolean> { hasSession ->
            handler.postDelayed({
                if (hasSession) {
                    //In-App Review, set in memory boolean variable to show in-app review form in app
                    //only when user logged in successfully, when splash screen loads.
                    AppInstanceData.shouldShowInAppReview = true
                    launchCatchesActivity()
                } else {
                    //Invalidate credentials of any social network session account
                    CommonFunctions.logoutFaceBookSession()
                    TweetActivity.logoutFromTwitter(this@SplashActivity)

                    launchLoginActivity()
                }
            }, SPLASH_DISPLAY_LENGTH)

        })
    }

    fun launchCatchesActivity() {
        val intent = Intent(this, CatchesV2Activity::class.java)
        startActivity(intent)
        // Finishing removes the splash from the back stack, so back from the catches screen does
        // not return here.
        finish()
    }

    fun launchLoginActivity() {
        // Reached from the observer after the session result has been set, so the value is
        // non-null and is false on that path.
        val hasSession = viewModel.hasValidSession.value!!

        val intent = LoginActivity.newIntent(this, hasSession)
        startActivity(intent)
    }

}
