/*
 * Binds a one-argument reference to ResultHandler.updateIsAutoRange taking a Boolean. The receiver
 * is cast to ResultHandler on every invoke, so any other type fails there.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateAutoRangeRef(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        ResultHandler::class.java,
        "updateIsAutoRange",
        "updateIsAutoRange(Z)V",
        0
    ),
    Function1<Boolean, Any?> {
    override fun invoke(isAutoRange: Boolean) {
        (receiver as ResultHandler).updateIsAutoRange(isAutoRange)
    }
}
