/*
 * Builds the navigation screen transitions as extensions on the animated content scope of back
 * stack entries. Forward navigation slides both the entering and the leaving screen toward the
 * left. Pop navigation slides both toward the right, so going back mirrors going forward. All four
 * transitions share one 500 ms tween.
 */
package com.velnevel.fishhunter.core.utils

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

private const val TRANSITION_ANIMATE_DURATION = 500

/**
 * Pair this with slideOutTransition for forward navigation; popSlideIntoTransition and
 * popSlideOutTransition are the matching pair for going back.
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.slideIntoTransition(): EnterTransition {
    return slideIntoContainer(
        animationSpec = tween(TRANSITION_ANIMATE_DURATION),
        towards = AnimatedContentTransitionScope.SlideDirection.Left
    )
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.slideOutTransition(): ExitTransition {
    return slideOutOfContainer(
        animationSpec = tween(TRANSITION_ANIMATE_DURATION),
        towards = AnimatedContentTransitionScope.SlideDirection.Left
    )
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.popSlideIntoTransition(): EnterTransition {
    return slideIntoContainer(
        animationSpec = tween(TRANSITION_ANIMATE_DURATION),
        towards = AnimatedContentTransitionScope.SlideDirection.Right
    )
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.popSlideOutTransition(): ExitTransition {
    return slideOutOfContainer(
        animationSpec = tween(TRANSITION_ANIMATE_DURATION),
        towards = AnimatedContentTransitionScope.SlideDirection.Right
    )
}
