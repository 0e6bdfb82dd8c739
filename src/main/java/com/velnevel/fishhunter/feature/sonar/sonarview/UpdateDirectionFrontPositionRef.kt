/*
 * Binds a zero-argument reference to ResultHandler.updateDirectionFrontPosition. Each invoke casts
 * the stored receiver to ResultHandler and calls the method with no input.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateDirectionFrontPositionRef(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        ResultHandler::class.java,
        "updateDirectionFrontPosition",
        "updateDirectionFrontPosition()V",
        0
    ),
    Function0<Any?> {
    override fun invoke() {
        (receiver as ResultHandler).updateDirectionFrontPosition()
    }
}
