/*
 * Runs the sign-up screen. It binds the layout to a SignUpActivityViewModel built from the launch
 * email, then acts on each Navigator event the model posts: it opens the terms page, shows an
 * error dialog, or finishes with RESULT_OK. On success the account's email goes back in the
 * result, together with either the password or the Facebook id.
 */
package com.velnevel.fishhunter.v2.features.signup.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.databinding.ActivitySignUpBinding
import com.velnevel.fishhunter.v2.extension.showSimpleDialog
import com.velnevel.fishhunter.v2.features.base.ActionBarActivity
import com.velnevel.fishhunter.v2.features.signup.viewmodel.Navigator
import com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel
import com.velnevel.fishhunter.v2.features.web.view.WebActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class SignUpActivity : ActionBarActivity() {

    /**
     * The launch email is passed to the Koin view model factory as its parameter. It is null when
     * newIntent was given none.
     */
    private val signUpViewModel: SignUpActivityViewModel by viewModel {
        parametersOf(
            intent.extras?.getString(BUNDLE_EMAIL)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bd =
            DataBindingUtil.setContentView<ActivitySignUpBinding>(
                this,
                R.layout.activity_sign_up
            )
        // The view model is bound before observing starts, so the layout reads and calls the same
        // instance that posts the events.
        bd.viewModel = signUpViewModel
        subscribeDataStreams(signUpViewModel)
    }

    private fun subscribeDataStreams(model: SignUpActivityViewModel) {
        // Events are handled with this activity as lifecycle owner. An ErrorMessageDialog whose
        // message is null falls back to the incomplete-sign-up text.
        model.navigator.observe(this) { navigator ->
            when (navigator) {
                is Navigator.TermsConditions -> launchTermsCondition()
                is Navigator.SignUpSucceed -> {
                    navigateBackToLoginActivity(navigator.email, navigator.password, navigator.facebookId)
                }
                is Navigator.ErrorMessageDialog -> showSimpleDialog(
                    getString(R.string.error),
                    navigator.errorMsg
                        ?: getString(R.string.incomplete_signup_info)
                )
                is Navigator.ErrorDialog -> showSimpleDialog(
                    getString(R.string.error),
                    getString(navigator.errorMsgId)
                )
            }
        }
    }

    private fun navigateBackToLoginActivity(email: String, password: String?, facebookId: String?) {
        // The launch intent is reused as the result, so its original extras come back as well. The
        // email key is then overwritten with the signed-up address.
        val i = intent
        i.putExtra(BUNDLE_EMAIL, email)
        // The view model sets only one of password and facebookId, so only that key is added.
        password?.let { i.putExtra(BUNDLE_PASSWORD, it) }
        facebookId?.let { i.putExtra(BUNDLE_FACEBOOK_ID, it) }
        setResult(Activity.RESULT_OK, i)
        finish()
    }

    private fun launchTermsCondition() {
        startActivity(WebActivity.newTermsCondition(this))
    }

    companion object {
        private const val BUNDLE_EMAIL = "bundle.email"
        private const val BUNDLE_PASSWORD = "bundle.password"
        private const val BUNDLE_FACEBOOK_ID = "bundle.facebook.id"
        /**
         * When the email is null no extra is put, which makes the view model default to
         * email-and-password sign-up.
         */
        fun newIntent(context: Context, email: String?): Intent {
            return Intent(context, SignUpActivity::class.java).apply {
                email?.let { putExtra(BUNDLE_EMAIL, it) }
            }
        }
    }
}
