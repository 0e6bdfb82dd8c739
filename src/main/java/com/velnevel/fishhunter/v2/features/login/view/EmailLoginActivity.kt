/*
 * Runs the email login screen, binding its layout to EmailLoginActivityViewModel. It fills the
 * view model's email and password from the launching intent and then reacts to two view model
 * streams. The showLoader stream toggles a loader, and the navigator stream opens dialogs or ends
 * the screen with a result. Observers are attached before initCheck is called.
 */
package com.velnevel.fishhunter.v2.features.login.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.databinding.ActivityEmailLoginBinding
import com.velnevel.fishhunter.v2.extension.hideLoader
import com.velnevel.fishhunter.v2.extension.setResultForActivity
import com.velnevel.fishhunter.v2.extension.showLoader
import com.velnevel.fishhunter.v2.extension.showSimpleDialog
import com.velnevel.fishhunter.v2.extension.showYesNoDialog
import com.velnevel.fishhunter.v2.features.base.ActionBarActivity
import com.velnevel.fishhunter.v2.features.login.viewmodel.EmailLoginActivityNavigator
import com.velnevel.fishhunter.v2.features.login.viewmodel.EmailLoginActivityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class EmailLoginActivity : ActionBarActivity() {

    companion object {
        private const val BUNDLE_EMAIL = "bundle.email"
        private const val BUNDLE_PASSWORD = "bundle.password"

        /**
         * Either value may be null. onCreate turns a missing or null extra into an empty string.
         */
        fun newIntent(context: Context, email: String?, password: String?) : Intent{
            val intent = Intent(context, EmailLoginActivity::class.java)
            intent.putExtra(BUNDLE_EMAIL, email)
            intent.putExtra(BUNDLE_PASSWORD, password)
            return intent
        }
    }

    //Data
    private val emailViewModel : EmailLoginActivityViewModel by viewModel()

    //Override

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ActivityEmailLoginBinding>(this, R.layout.activity_email_login)
            .apply { viewModel = emailViewModel }

        // The keys match those written by newIntent. Absent extras or a null value give an empty
        // string, so the view model never receives null here.
        emailViewModel.email = intent.extras?.getString(BUNDLE_EMAIL) ?: ""
        emailViewModel.password = intent.extras?.getString(BUNDLE_PASSWORD) ?: ""

        subscribeDataStreams()
        emailViewModel.initCheck()
    }

    //Private
    private fun subscribeDataStreams() {
        // true shows the loader and false hides it.
        emailViewModel.showLoader.observe(this) {
            if(it) showLoader()
            else hideLoader()
        }
        emailViewModel.navigator.observe(this) {
            when (it) {
                is EmailLoginActivityNavigator.QuestionDialog -> {
                    val title = getString(it.titleId)
                    val message = getString(it.msgId)
                    // Only the positive button gets an action, and that action is taken from the
                    // event.
                    showYesNoDialog(title, message, positiveBtnAction = it.positiveAction)
                }
                is EmailLoginActivityNavigator.SuccessDialog -> {
                    val title = getString(R.string.success)
                    val message = getString(it.successMsgId)
                    // The success and error dialogs differ in title and in the boolean passed to
                    // showSimpleDialog.
                    showSimpleDialog(title, message, true)
                }
                is EmailLoginActivityNavigator.ErrorDialog -> {
                    val title = getString(R.string.error)
                    val message = getString(it.errorMsgId)
                    showSimpleDialog(title, message, false)
                }
                is EmailLoginActivityNavigator.ErrorMessageDialog -> {
                    val title = getString(R.string.error)
                    showSimpleDialog(title, it.errorMsg, false)
                }
                is EmailLoginActivityNavigator.Finish -> setResultForActivity()
            }
        }
    }
}
