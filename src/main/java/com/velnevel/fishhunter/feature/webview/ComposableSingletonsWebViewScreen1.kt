/*
 * Keeps one top-level composable lambda that draws the filled back-arrow icon labelled "backIcon",
 * so callers share a single instance instead of building a new lambda.
 */
package com.velnevel.fishhunter.feature.webview

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable

internal val composableSingletonsWebViewScreen1: @Composable () -> Unit =  { 
                    Icon(
                        Icons.Filled.ArrowBack,
                        contentDescription = "backIcon"
                    )
                }
