/*
 * Shows the in-app review prompt, binding its layout to a Koin-injected InAppReviewViewModel and
 * reacting to the navigation events it emits. A Close event removes this fragment, and a rating is
 * passed to the host activity, which must implement ActivityCallback. Screen views and the "not
 * now" click go to Google Analytics.
 */
package com.velnevel.fishhunter.v2.features.inappreview.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.databinding.FragmentInAppReviewBinding
import com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewNavigator
import com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel
import com.velnevel.fishhunter.v2.utils.GoogleAnalyticsHelper

import org.koin.androidx.viewmodel.ext.android.viewModel

class InAppReviewFragment : Fragment() {

    companion object {
        fun newInstance(): InAppReviewFragment = InAppReviewFragment()
    }

    interface ActivityCallback {
        fun openInAppReviewedFragment(isHappy: Boolean)
    }

    private val viewModel: InAppReviewViewModel by viewModel()
    private lateinit var callback: ActivityCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing at attach time means the lateinit callback is always set before any rating event
        // reaches the observer.
        callback = context as? ActivityCallback
            ?:throw IllegalArgumentException("$context has to implement callback")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DataBindingUtil.inflate<FragmentInAppReviewBinding>(inflater, R.layout.fragment_in_app_review, container, false)
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.navigator.observe(this, Observer {
            // Events other than Close and Rated are ignored, so a rating of 3 opens the reviewed
            // screen with isHappy true and a rating of 2 opens it with false.
            if (it is InAppReviewNavigator.Close) {
                closeInAppReviewFragment()
            } else if (it is InAppReviewNavigator.Rated) {
                // A rating above 2 counts as a happy user
                callback.openInAppReviewedFragment(it.rating > 2)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        GoogleAnalyticsHelper.logScreen("Are you enjoying FH view")
    }

    private fun closeInAppReviewFragment() {
        GoogleAnalyticsHelper.logClickEvent("In App Review CTA", "Review not now event")
        val activity = requireActivity()
        // commitAllowingStateLoss lets the removal go through even after the activity state is
        // saved, though the change can then be lost on restore.
        activity.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }
}
