package com.velnevel.fishhunter.feature.sonar.sonarlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The list header: the "My FishHunters" title and its spacer.
 */
@Composable
internal fun LazyItemScope.HuntingNotifierIcon() {
    ComposableSingletonsSonarListScreenKt.`lambda-1`(this)
}
