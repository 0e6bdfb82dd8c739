/*
 * Binds a reference that forwards an Int range value to ResultHandler.updateRangeInt unchanged,
 * with no validation of its own.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateRangeIntRef(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        ResultHandler::class.java,
        "updateRangeInt",
        "updateRangeInt(I)V",
        0
    ),
    Function1<Int, Any?> {
    override fun invoke(rangeInt: Int) {
        (receiver as ResultHandler).updateRangeInt(rangeInt)
    }
}
