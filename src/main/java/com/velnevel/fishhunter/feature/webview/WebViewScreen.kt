/*
 * Shows a titled screen that loads a web page in an embedded WebView, with a back button in the
 * top bar and a centered spinner while the page loads. WebViewRoute checks its nullable arguments
 * and passes them to WebViewScreen. WebViewScreen keeps a loading flag and a retry flag in
 * remembered state: the WebView's progress callback writes them and the spinner reads the loading
 * flag.
 */
package com.velnevel.fishhunter.feature.webview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.accompanist.web.AccompanistWebChromeClient
import com.google.accompanist.web.WebView
import com.google.accompanist.web.rememberWebViewState

/**
 * Both arguments must be non-null, because checkNotNull throws IllegalStateException on null, so a
 * caller that passes navigation arguments has to supply both.
 */
@Composable
fun WebViewRoute(title: String?, url: String?, onBackPressed: () -> Unit) {
    WebViewScreen(checkNotNull(title), checkNotNull(url), onBackPressed)
}

@Composable
private fun WebViewScreen(
    title: String,
    url: String,
    onBackPressed: () -> Unit,
) {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        scaffoldState = rememberScaffoldState(),
        topBar = {
            TopAppBar(
                title = {
                    Text(text = title)
                },
                navigationIcon = {
                    IconButton(
                        onClick =  onBackPressed,
                        content = { Icon(Icons.Default.ArrowBack, "") }
                    )
                },
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = Color.White,
                elevation = 10.dp
            )
        },
        content = {
            val state = rememberWebViewState(url)
            var isLoading = remember { mutableStateOf(true) }
            val hasRetried = remember { mutableStateOf(false) }
            Box(
                modifier = Modifier.fillMaxSize()
            ) {
                // JavaScript and built-in zoom are turned on once, in onCreated, when the
                // underlying Android view is created.
                WebView(
                    state = state,
                    modifier = Modifier.fillMaxSize(),
                    onCreated = {
                        it.settings.javaScriptEnabled = true
                        it.settings.builtInZoomControls = true
                        it.settings.setSupportZoom(true)
                    },
                    chromeClient = object : AccompanistWebChromeClient() {
                        // Both flags are remembered, so they survive recomposition, and hasRetried
                        // allows only one reload for as long as this content stays composed.
                        override fun onProgressChanged(view: android.webkit.WebView, newProgress: Int) {
                            if (newProgress == 100) {
                                // A finished load with no content is retried once; otherwise the spinner is hidden.
                                if (view != null && view.contentHeight == 0 && !hasRetried.value) {
                                    // The flag is set before the reload so the next 100% callback
                                    // goes to the else branch: an empty page, then a retry, then
                                    // another empty page hides the spinner instead of reloading
                                    // again.
                                    hasRetried.value = true
                                    view.loadUrl(url)
                                } else {
                                    isLoading.value = false
                                }
                            }
                        }
                    }
                )
                // Because isLoading is read here, the spinner disappears on recomposition once the
                // callback sets it to false, and nothing in this code sets it back to true.
                if (isLoading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
            }
        }
    )
}
