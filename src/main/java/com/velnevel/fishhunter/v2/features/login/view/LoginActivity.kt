/*
 * Runs the entry login screen: an intro pager, a Facebook LoginButton built in code, and a
 * LoginActivityViewModel created with the invalid-session flag from the launching intent. The view
 * model's navigator events start Facebook login, email login or sign-up, show dialogs, or finish
 * the screen. Child screens report back through onActivityResult. It passes every result to the
 * Facebook CallbackManager and then acts on RESULT_OK: after email login it finishes, and after
 * sign-up it either logs in by Facebook id or opens the email screen prefilled.
 */
package com.velnevel.fishhunter.v2.features.login.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.databinding.ActivityLoginBinding
import com.velnevel.fishhunter.v2.extension.showSimpleDialog
import com.velnevel.fishhunter.v2.extension.startAnimatedActivityForResult
import com.velnevel.fishhunter.v2.features.base.BaseActivity
import com.velnevel.fishhunter.v2.features.login.adapter.SonarIntroPagerAdapter
import com.velnevel.fishhunter.v2.features.login.viewmodel.LoginActivityNavigator
import com.velnevel.fishhunter.v2.features.login.viewmodel.LoginActivityViewModel
import com.velnevel.fishhunter.v2.features.signup.view.SignUpActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import kotlinx.android.synthetic.main.activity_login.*
import org.koin.core.parameter.parametersOf
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class LoginActivity : BaseActivity() {

    /**
     * The public keys name extras read from the sign-up result in onActivityResult. Only the
     * invalid-session key is private.
     */
    companion object {
        const val BUNDLE_EMAIL = "bundle.email"
        const val BUNDLE_FACEBOOK_ID = "bundle.facebook.id"
        const val BUNDLE_PASSWORD = "bundle.password"
        private const val BUNDLE_INVALID_SESSION = "bundle.invalid.session"

        /**
         * These codes tell the email login result apart from the sign-up result in
         * onActivityResult.
         */
        private const val REQUEST_CODE_EMAIL_LOGIN = 1202
        private const val REQUEST_CODE_SIGN_UP = 1203

        @JvmStatic
        fun newIntent(context: Context, isInvalidSession: Boolean) : Intent {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra(BUNDLE_INVALID_SESSION, isInvalidSession)
            return intent
        }
    }

    /**
     * The lambda runs on first access of the lazy delegate, in onCreate. The !! throws if the
     * intent lacks the invalid-session extra, so this screen must be started through newIntent.
     */
    private val loginViewModel : LoginActivityViewModel by viewModel{ parametersOf(intent.extras?.get(BUNDLE_INVALID_SESSION)!!) }
    /**
     * This is assigned in setupUi, and launchFacebookLoginScreen relies on it being set before any
     * FacebookLogin event.
     */
    private lateinit var fbLoginButton : LoginButton
    /**
     * It is created with the activity so it exists before any result arrives. onActivityResult
     * forwards every result here so the callback registered in setupUi can fire.
     */
    private val fbCallbackManager : CallbackManager = CallbackManager.Factory.create()

    //Override

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ActivityLoginBinding>(this, R.layout.activity_login)
            .apply { viewModel = loginViewModel }
        // setupUi runs before the navigator is observed and initCheck is called, so fbLoginButton
        // is initialised before any event needs it.
        setupUi()
        subscribeDataStreams()
        loginViewModel.initCheck()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarding comes before the result code check, so Facebook results reach the SDK
        // whatever their code.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed child screens are ignored.
        if(resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_EMAIL_LOGIN -> {
                    // A successful email login also closes this screen.
                    finish()
                }
                REQUEST_CODE_SIGN_UP -> {
                    
                    // If sign-up returned a Facebook id, the view model logs in with it and the
                    // returned email, which may be null. Otherwise the email screen opens
                    // prefilled. For example, data holding only email and password opens
                    // EmailLoginActivity with both filled in.
                    data?.getStringExtra(BUNDLE_FACEBOOK_ID)?.let { fbId ->
                        loginViewModel.loginWithFbId(data.getStringExtra(BUNDLE_EMAIL), fbId)
                    } ?: launchEmailLoginScreen(
                        data?.getStringExtra(BUNDLE_EMAIL),
                        data?.getStringExtra(BUNDLE_PASSWORD)
                    )
                }
                else -> {
                    //do nothing
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back closes this activity and every activity below it in the task.
        finishAffinity()
    }

    //Private
    private fun setupUi(){
        // Keeps up to four pages on each side of the current page alive.
        vpPromogallery.offscreenPageLimit = 4
        vpPromogallery.adapter = SonarIntroPagerAdapter(this)

        // No parent view is given to this button here. It serves as the trigger that
        // launchFacebookLoginScreen clicks.
        fbLoginButton =  LoginButton(this).apply {
            setPermissions("public_profile", "email")
            registerCallback(fbCallbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result : LoginResult?) {
                    Timber.i("Facebook Login Success")
                    // A null result passes a null token on to the view model.
                    loginViewModel.getFacebookUserData(result?.accessToken)
                }

                // Cancel and error are only logged; no dialog or navigator event follows.
                override fun onCancel() {
                    Timber.i( "Facebook Login cancelled")
                }

                override fun onError(error : FacebookException?) {
                    Timber.e("FacebookException: ${error?.message}")
                }
            })
        }

    }

    private fun subscribeDataStreams() {
        loginViewModel.navigator.observe(this) {
            when (it) {
                is LoginActivityNavigator.FacebookLogin -> launchFacebookLoginScreen()
                is LoginActivityNavigator.EmailLogin -> launchEmailLoginScreen()
                is LoginActivityNavigator.SignUp -> launchSignUpScreen(it.email)
                is LoginActivityNavigator.ErrorDialog -> showErrorDialog(it.errorMsgId)
                is LoginActivityNavigator.Finish -> finish()
                is LoginActivityNavigator.InvalidSession -> showInvalidSessionDialog()
            }
        }
    }

    /**
     * The title is the sorry string, and no button action is passed.
     */
    private fun showInvalidSessionDialog(){
        showSimpleDialog(
            getString(R.string.sorry),
            getString(R.string.your_session_is_invalid_you_must_login_again)
        )
    }

    private fun showErrorDialog(errorMsgId: Int) {
        // The OK string serves as the title, and the message comes from the event's resource id.
        showSimpleDialog(getString(R.string.ok), getString(errorMsgId))
    }

    private fun launchFacebookLoginScreen(){
        // An unexpired current token is logged out first so the click starts a fresh login. An
        // absent or expired token is left alone.
        val isLoggedIn = AccessToken.getCurrentAccessToken()
        if (isLoggedIn != null && !isLoggedIn.isExpired) LoginManager.getInstance().logOut()
        fbLoginButton.callOnClick()
    }

    /**
     * Both values default to null, which is how the EmailLogin event opens the screen without
     * prefilled fields.
     */
    private fun launchEmailLoginScreen(email: String? = null, password: String? = null) {
        startAnimatedActivityForResult(
            EmailLoginActivity.newIntent(this, email, password),
            REQUEST_CODE_EMAIL_LOGIN
        )
    }

    private fun launchSignUpScreen(email: String?){
        // The outcome comes back to onActivityResult under REQUEST_CODE_SIGN_UP.
        startAnimatedActivityForResult(
            SignUpActivity.newIntent(this, email),
            REQUEST_CODE_SIGN_UP
        )
    }
}
