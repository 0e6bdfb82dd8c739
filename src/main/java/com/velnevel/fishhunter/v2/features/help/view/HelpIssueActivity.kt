/*
 * Shows the help contact form and binds it to a HelpSupportViewModel built from two string arrays
 * in resources. Navigator events from the view model become list dialogs, message dialogs, a busy
 * uploader or a success exit. onCreate sets the title, binds the layout, sets up touch handling
 * for the description field and then subscribes to the navigator. On Finish, the callback passed
 * to the success dialog returns RESULT_OK.
 */
package com.velnevel.fishhunter.v2.features.help.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.databinding.ActivityHelpIssueBinding
import com.velnevel.fishhunter.v2.extension.hideUploader
import com.velnevel.fishhunter.v2.extension.showListDialog
import com.velnevel.fishhunter.v2.extension.showSimpleDialog
import com.velnevel.fishhunter.v2.extension.showUploader
import com.velnevel.fishhunter.v2.features.base.ActionBarActivity
import com.velnevel.fishhunter.v2.features.help.viewmodel.HelpIssueActivityNavigator
import com.velnevel.fishhunter.v2.features.help.viewmodel.HelpSupportViewModel
import com.velnevel.fishhunter.v2.utils.GoogleAnalyticsHelper
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf

class HelpIssueActivity : ActionBarActivity() {

    /**
     * Lazy, so the view model is first built when onCreate reads it. Koin receives the issue items
     * first and the sonar items second.
     */
    private val helpSupportViewModel: HelpSupportViewModel by lazy {
        getViewModel<HelpSupportViewModel> {
            parametersOf(
                    resources.getStringArray(R.array.issue_selection_items),
                    resources.getStringArray(R.array.sonar_selection_items)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.also {
            // Runs only when supportActionBar is non-null.
            findViewById<AppCompatTextView>(R.id.tvActionBarTitle).text = getString(R.string.more_menu_help)
        }

        (DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.activity_help_issue) as ActivityHelpIssueBinding).apply {
            // The cast assumes this layout generates ActivityHelpIssueBinding. Assigning the view
            // model lets layout expressions read and call it.
            viewModel = helpSupportViewModel
        }

        setupUi()
        subscribeObservable()
    }

    private fun subscribeObservable() {
        // Uses this activity as the lifecycle owner, so delivery follows the activity's lifecycle.
        helpSupportViewModel.navigator.observe(this, Observer<HelpIssueActivityNavigator> { navigator ->
            when (navigator) {
                is HelpIssueActivityNavigator.SelectionDialog -> {
                    // The tapped position goes back to the event's own selectedAction, so the view
                    // model decides what each choice means.
                    showListDialog(getString(navigator.titleId),
                            navigator.itemsArrayId, true,
                            { _, position ->
                                navigator.selectedAction.invoke(position)
                            })
                }
                is HelpIssueActivityNavigator.MessageStringDialog -> {
                    showSimpleDialog(getString(navigator.titleId), navigator.message)
                }
                is HelpIssueActivityNavigator.MessageDialog -> {
                    showSimpleDialog(getString(navigator.titleId), getString(navigator.messageId))
                }
                is HelpIssueActivityNavigator.BusyFragment -> {
                    // A true show flag displays the uploader, and false hides it.
                    if (navigator.show) showUploader()
                    else hideUploader()
                }
                is HelpIssueActivityNavigator.Finish -> {
                    showSimpleDialog(getString(R.string.success),
                                     getString(R.string.your_issue_has_been_submitted_a_representative_will_get_back_to_you_shortly)) {
                                         goBackWithResult()
                                     }
                }
            }
        })
    }

    private fun goBackWithResult() {
        // Hands back the same intent that launched this activity as the result data.
        setResult(Activity.RESULT_OK, intent)
        onBackPressed()
    }

    private fun setupUi() {
        // Allow scrolling inside the multi-line edit text
        findViewById<EditText>(R.id.etIssueDescription).setOnTouchListener { view: View, event: MotionEvent ->
            if (view.id == R.id.etIssueDescription) {

                // Stops the parent from intercepting touches so the text can scroll itself. The
                // block is lifted again on ACTION_UP. Masking drops the pointer-index bits from
                // the action.
                view.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_UP -> view.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning false leaves normal EditText handling of the event in place.
            return@setOnTouchListener false
        }

    }

    override fun onStart() {
        super.onStart()
        // Logs again on every start, including a return from the background.
        GoogleAnalyticsHelper.logScreen("Contact Form Screen")
    }

    companion object {

        /**
         * Lets Java callers use HelpIssueActivity.newIntent without Companion.
         */
        @JvmStatic
        fun newIntent(context: Context) = Intent(context, HelpIssueActivity::class.java)
    }
}
