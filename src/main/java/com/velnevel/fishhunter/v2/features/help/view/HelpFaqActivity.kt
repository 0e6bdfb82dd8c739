/*
 * Shows the help FAQ screen, binds its layout to a HelpFaqViewModel and reacts to that view
 * model's navigator events. Each event opens the FAQ web page, closes the screen, or starts
 * HelpIssueActivity for a result. A RESULT_OK from that issue screen also closes this one. Click
 * events and the screen view are logged to analytics along the way.
 */
package com.velnevel.fishhunter.v2.features.help.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.databinding.ActivityHelpFaqBinding
import com.velnevel.fishhunter.v2.extension.startAnimatedActivityForResult
import com.velnevel.fishhunter.v2.features.base.ActionBarActivity
import com.velnevel.fishhunter.v2.features.help.viewmodel.HelpFaqNavigator
import com.velnevel.fishhunter.v2.features.help.viewmodel.HelpFaqViewModel
import com.velnevel.fishhunter.v2.features.web.view.WebActivity
import com.velnevel.fishhunter.v2.utils.GoogleAnalyticsHelper
import org.koin.androidx.viewmodel.ext.android.viewModel

class HelpFaqActivity : ActionBarActivity() {

    companion object {
        /**
         * onActivityResult matches this request code to recognise the issue screen's reply.
         */
        private const val REQUEST_CODE_HELP_ISSUE_RESULT = 1000

        @JvmStatic
        fun newIntent(context: Context) = Intent(context, HelpFaqActivity::class.java)
    }

    private val helpFaqViewModel: HelpFaqViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.let {
            findViewById<AppCompatTextView>(R.id.tvActionBarTitle).text =
                getString(R.string.more_menu_help)
        }
        val binding: ActivityHelpFaqBinding =
            DataBindingUtil.setContentView(this, R.layout.activity_help_faq)
        binding.viewModel = helpFaqViewModel
        // The activity is passed as lifecycle owner, so the navigator subscription is tied to this
        // activity's lifecycle.
        subscribeObservable()
    }

    private fun subscribeObservable() {
        helpFaqViewModel.navigator.observe(this, Observer { helpIssueNavigator ->
            when (helpIssueNavigator) {
                is HelpFaqNavigator.Faq -> {
                    // A "did not help" answer opens the FAQ web page instead of closing the
                    // screen.
                    GoogleAnalyticsHelper.logClickEvent("Help FAQ CTA", "FAQ helped NO event")
                    launchTermsCondition()
                }
                is HelpFaqNavigator.Finish -> {
                    // A "helped" answer closes the screen through onBackPressed.
                    GoogleAnalyticsHelper.logClickEvent("Help FAQ CTA", "FAQ helped YES event")
                    onBackPressed()
                }
                is HelpFaqNavigator.HelpIssuePage -> launchHelpIssueActivity()
                else -> {
                }
            }
        })
    }

    private fun launchHelpIssueActivity() {
        startAnimatedActivityForResult(
            HelpIssueActivity.newIntent(this),
            REQUEST_CODE_HELP_ISSUE_RESULT
        )
    }

    private fun launchTermsCondition() {
        startActivity(WebActivity.newFaq(this))
    }

    override fun onStart() {
        super.onStart()
        // Logging in onStart records the screen view again each time the activity comes back to
        // the foreground.
        GoogleAnalyticsHelper.logScreen("Faq Screen")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_HELP_ISSUE_RESULT -> {
                // Any other result, such as the issue screen being cancelled, leaves the user on
                // the FAQ; only RESULT_OK closes it.
                if (resultCode != Activity.RESULT_OK) return
                onBackPressed()
            }
        }
    }
}
