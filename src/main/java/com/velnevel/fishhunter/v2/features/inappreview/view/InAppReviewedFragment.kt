/*
 * Shows the follow-up screen after an in-app review answer. A boolean argument picks the text and
 * action: true offers the store listing, and anything else offers help and support. newInstance
 * stores the flag, onCreateView binds the layout to InAppReviewedViewModel, and onViewCreated
 * fills the labels and observes the navigator. Every navigator event first removes this fragment,
 * then opens the chosen page on GoNext or logs a not-now click on any other value.
 */
package com.velnevel.fishhunter.v2.features.inappreview.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.databinding.FragmentInAppReviewedBinding
import com.velnevel.fishhunter.v2.features.help.view.HelpFaqActivity
import com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewedNavigator
import com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewedViewModel
import com.velnevel.fishhunter.v2.utils.GoogleAnalyticsHelper
import org.koin.androidx.viewmodel.ext.android.viewModel

class InAppReviewedFragment : Fragment() {

    private val viewModel: InAppReviewedViewModel by viewModel()
    /**
     * Null when no arguments are set, and a missing key makes getBoolean return false. Each check
     * compares with == true, so both null and false take the support path.
     */
    private val isHappyFlag by lazy { arguments?.getBoolean(BUNDLE_IS_HAPPY_FLAG) }

    companion object {

        const val BUNDLE_IS_HAPPY_FLAG = "is.happy.flag"

        /**
         * Putting the flag in the arguments rather than a field keeps it when the system recreates
         * the fragment.
         */
        fun newInstance(isHappy: Boolean): InAppReviewedFragment {
            val fragment = InAppReviewedFragment()
            val args = Bundle()
            args.putBoolean(BUNDLE_IS_HAPPY_FLAG, isHappy)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding: FragmentInAppReviewedBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_in_app_reviewed, container, false)

        // Hands the Koin-provided, fragment-scoped view model to the layout so its binding
        // expressions can reach it.
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // For example, newInstance(true) shows the thank-you title and the store button, while
        // newInstance(false) or no arguments shows the help texts.
        if (isHappyFlag == true) {
            requireView().findViewById<TextView>(R.id.tvTitle).text =
                getString(R.string.thank_you_for_your_feedback)
            requireView().findViewById<TextView>(R.id.tvDescription).text =
                getString(R.string.would_you_mind_sharing_the_love_on_the_app_store)
            requireView().findViewById<Button>(R.id.btnAction).text =
                getString(R.string.take_me_to_the_store)
        } else {
            requireView().findViewById<TextView>(R.id.tvTitle).text =
                getString(R.string.help_us_improve_fishhunter)
            requireView().findViewById<TextView>(R.id.tvDescription).text =
                getString(R.string.get_help_with_fishhunter)
            requireView().findViewById<Button>(R.id.btnAction).text =
                getString(R.string.help_and_support)
        }

        // Removal runs for every event before branching, so both buttons dismiss the screen.
        // GoNext then opens a page, and any other value only logs the not-now click.
        viewModel.navigator.observe(this, Observer { navigator ->
            closeInAppReviewFragment()
            when (navigator) {
                InAppReviewedNavigator.GoNext -> {
                    openDedicatedPage()
                }
                else -> {
                    GoogleAnalyticsHelper.logClickEvent("In App Review CTA", "Review not now event")
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Runs on each start, so coming back to the screen logs the view again.
        val screenName = if (isHappyFlag == true) {
            "Review Thank you"
        } else {
            "Review Support view"
        }
        GoogleAnalyticsHelper.logScreen(screenName)
    }

    /**
     * Runs after the removal is committed but before it executes, since commit only schedules the
     * transaction, so requireActivity still returns the host.
     */
    private fun openDedicatedPage() {
        requireActivity().let {
            if (isHappyFlag == true) {
                GoogleAnalyticsHelper.logClickEvent("In App Review CTA", "Review store event")
                val appPackageName = it.applicationContext.packageName
                // Targets this app's own package through the market scheme.
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
                try {
                    it.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No app on the device can open the store listing.
                }

            } else {
                GoogleAnalyticsHelper.logClickEvent("In App Review CTA", "Review support event")
                val intent = HelpFaqActivity.newIntent(it)
                it.startActivity(intent)
            }
        }
    }

    private fun closeInAppReviewFragment() {
        // Lets the removal go through even after the activity has saved its state, at the cost
        // that the removal can be lost on restore.
        requireActivity().supportFragmentManager
            .beginTransaction()
            .remove(this)
            .commitAllowingStateLoss()
    }

}
