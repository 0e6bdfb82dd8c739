/*
 * Clears the right-hand drawing view by setting it to NONE, then passes the fixed mode value 5 to
 * the result handler, writing the state before the handler call.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import androidx.compose.runtime.MutableState
import com.velnevel.fishhunter.data.SonarDrawingView
import kotlin.Unit

internal class ClearRightViewAction(
    private val rightView: MutableState<SonarDrawingView>,
    private val resultHandler: ResultHandler
) : Function0<Unit> {
    override fun invoke() {
        rightView.value = SonarDrawingView.NONE
        resultHandler.updateModeInt(5)
    }
}
