/*
 * Shows a web page in an in-app WebView, with a title in the action bar. Callers build the launch
 * intent with a factory that puts a title and URL into extras. onCreate reads the extras, sets the
 * title and loads the URL. onStart then checks that title text to decide whether to log an
 * analytics screen view.
 */
package com.velnevel.fishhunter.v2.features.web.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.v2.features.base.ActionBarActivity
import com.velnevel.fishhunter.v2.features.web.viewmodel.WebActivityViewModel
import com.velnevel.fishhunter.v2.utils.GoogleAnalyticsHelper
import kotlin.jvm.JvmStatic

class WebActivity : ActionBarActivity() {

    companion object {
        /**
         * Extra keys written by the factories below and read back in onCreate; both sides must use
         * the same constants.
         */
        const val BUNDLE_KEY_TITLE = "web.activity.title"
        const val BUNDLE_KEY_URL = "web.activity.url"

        private const val FISHHUNTER_TERMS_AND_CONDITIONS = "https://www.brightwater.example/fishhunter/privacypolicy/"
        private const val FISHUNTER_FAQ = "https://www.brightwater.example/help-and-support/?stPage=guideListPage-1"

        @JvmStatic
        fun newIntent(context: Context, title: String, url: String): Intent {
            return Intent(context, WebActivity::class.java).apply {
                putExtra(BUNDLE_KEY_TITLE, title)
                putExtra(BUNDLE_KEY_URL, url)
            }
        }

        /**
         * Fixed-URL factories take their titles from localized strings. The FAQ title also drives
         * the analytics check in onStart.
         */
        @JvmStatic
        fun newTermsCondition(context: Context): Intent {
            return Intent(context, WebActivity::class.java).apply {
                putExtra(BUNDLE_KEY_TITLE, context.getString(R.string.terms_and_conditions))
                putExtra(BUNDLE_KEY_URL, FISHHUNTER_TERMS_AND_CONDITIONS)
            }
        }

        @JvmStatic
        fun newFaq(context: Context): Intent {
            return Intent(context, WebActivity::class.java).apply {
                putExtra(BUNDLE_KEY_TITLE, context.getString(R.string.faq))
                putExtra(BUNDLE_KEY_URL, FISHUNTER_FAQ)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web2)
                // The returned view model is not kept; this call only obtains it for this
                // activity.
                ViewModelProviders.of(this).get(WebActivityViewModel::class.java)
                val extras = intent.extras
                // Without extras no title is set and no URL is loaded, so the screen stays empty.
                if (extras != null) {
                    // The title view is only written when an action bar exists; otherwise it keeps
                    // its layout text.
                    if (supportActionBar != null) {
                        val actionBarTextView = findViewById<AppCompatTextView>(R.id.tvActionBarTitle)
                        actionBarTextView.text = extras.getString(BUNDLE_KEY_TITLE)
                    }
                    val webUrl = extras.getString(BUNDLE_KEY_URL)
                    renderWebView(webUrl)
                }
    }

    private fun renderWebView(webUrl: String?) {
        // Set the WebView Progress Bar changer
        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            // Each progress report re-shows the container and sets the bar. For example, 40 shows
            // the bar at 40, and 100 hides the container again.
            override fun onProgressChanged(view: WebView?, progress: Int) {
                // Show progress bar and update the progress on changes
                findViewById<FrameLayout>(R.id.flProgressBarContainer).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progressBar).progress = progress

                if (progress == 100) { // Hide progress bar on progress complete
                    findViewById<FrameLayout>(R.id.flProgressBarContainer).visibility = View.GONE
                }

                super.onProgressChanged(view, progress)
            }
        }

        // Ensure that all the links are opened in the WebView
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Loads the requested link into this same WebView rather than handing it to another
            // app, then returns the superclass default.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                view?.loadUrl(request?.url.toString())
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        // Set WebView Configuration
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true

        // Load the URL in the WebView
        findViewById<WebView>(R.id.webView).loadUrl(webUrl)
    }

    override fun onStart() {
        super.onStart()
        val actionBarTextView = findViewById<AppCompatTextView>(R.id.tvActionBarTitle)
        // Matches on the displayed title text, so any page opened with the FAQ string as its title
        // is logged. This runs on every start, including returns from the background.
        if (actionBarTextView.text == getString(R.string.faq)) {
            GoogleAnalyticsHelper.logScreen("Brightwater Faq Screen")
        }
    }
}
