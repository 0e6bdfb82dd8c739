/*
 * Wraps ResultHandler.refreshScanFileForHistory as a bound one-argument function reference taking
 * a timestamp string. The receiver given to the constructor must be a ResultHandler, or invoke
 * fails with ClassCastException.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

private class RefreshScanFileForHistoryRef(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        ResultHandler::class.java,
        "refreshScanFileForHistory",
        "refreshScanFileForHistory(Ljava/lang/String;)V",
        0
    ),
    Function1<String, Any?> {
    override fun invoke(timestampString: String) {
        (receiver as ResultHandler).refreshScanFileForHistory(timestampString)
    }
}
