/*
 * Rx consumer that, on each emission, passes the monitor thread's requested frequency flag to
 * sendFrequencyCommand.
 */
package com.velnevel.fishhunter.core.service

import io.reactivex.rxjava3.functions.Consumer

internal class SetupFrequencyConsumer(private val kernel: UdpKernel, private val thread: UdpKernel.MonitorThread) : Consumer<Unit> {

    override fun accept(it: Unit) {
        kernel.sendFrequencyCommand(thread.requestedFrequencyIsHi, 1)
    }
}
