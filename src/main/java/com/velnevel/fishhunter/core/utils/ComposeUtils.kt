/*
 * Compose helpers: a wrapper that chooses between an empty state and a pull-to-refresh container,
 * and a dp-to-pixel conversion.
 */
package com.velnevel.fishhunter.core.utils

import android.content.res.Resources
import android.util.TypedValue

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState

@Composable
fun LoadingContent(
    loading: Boolean,
    empty: Boolean,
    emptyContent: @Composable () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The empty state has no pull-to-refresh, so onRefresh cannot fire while it is shown.
    if (empty) {
        emptyContent()
    } else {
        SwipeRefresh(
            state = rememberSwipeRefreshState(loading),
            onRefresh = onRefresh,
            modifier = modifier,
            content = content
        )
    }
}

/**
 * Uses the system display metrics rather than the composition density; at density 2.0, 16.dp gives
 * 32f.
 */
fun Dp.toPx() = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    this.value,
    Resources.getSystem().displayMetrics
)
