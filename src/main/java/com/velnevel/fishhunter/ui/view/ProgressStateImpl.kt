/*
 * Animates five angles, each looping from 0 to 2π radians with staggered starts. start launches
 * one coroutine per angle, which writes into a Compose state, and get reads that state by index so
 * readers recompose as it changes.
 */
package com.velnevel.fishhunter.ui.view

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.math.PI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProgressStateImpl : ProgressState {
    /**
     * Valid indices run from 0 to 4, and any other index passed to get throws
     * IndexOutOfBoundsException.
     */
    private val animationValues: MutableList<MutableState<Float>> = MutableList(5) { mutableStateOf(0f) }
    override operator fun get(index: Int): Float = animationValues[index].value
    override fun start(scope: CoroutineScope) {
        // The animations repeat forever, so these coroutines end only when the scope is cancelled.
        // Angle i starts i * 100 ms late, so the fifth trails the first by 400 ms.
        for (i in 0 until 5) scope.launch {
            animate(
                initialValue = 0f,
                targetValue = 2f * PI.toFloat(),
                animationSpec = infiniteRepeatable(
                    keyframes {
                        // The last keyframe is at 1200 ms, so each angle rests at 2π for 800 ms
                        // before restarting at 0. The middle quarter turns take 200 ms each, and
                        // the outer ones take 400 ms.
                        durationMillis = 2000
                        0f at 0
                        PI.toFloat() / 2 at 400
                        PI.toFloat() at 600
                        3 * PI.toFloat() / 2 at 800
                        2 * PI.toFloat() at 1200
                    },
                    repeatMode = RepeatMode.Restart,
                    initialStartOffset = StartOffset(i * 100)
                )
            ) { value, _ ->
                animationValues[i].value = value
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ProgressStateImpl

        if (animationValues != other.animationValues) return false

        return true
    }

    override fun hashCode(): Int {
        return animationValues.hashCode()
    }
}
