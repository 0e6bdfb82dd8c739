/*
 * Binds a one-argument reference that passes its Int straight to updatePowerInt on the receiver,
 * which must be a ResultHandler.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdatePowerIntRefAlt(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        ResultHandler::class.java,
        "updatePowerInt",
        "updatePowerInt(I)V",
        0
    ),
    Function1<Int, Any?> {
    override fun invoke(powerInt: Int) {
        (receiver as ResultHandler).updatePowerInt(powerInt)
    }
}
