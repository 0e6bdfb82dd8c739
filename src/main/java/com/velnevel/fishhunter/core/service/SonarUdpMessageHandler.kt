/*
 * Turns messages from the UDP socket thread, keyed by the SocketState that msg.what maps to, into
 * changes on a weakly held SonarKernel and calls on KernelCallback. A READ message carries a
 * datagram in msg.obj and its length in arg1. The handler takes the packet index and transducer
 * count from fixed byte positions and appends the bytes to one of the kernel's two input buffers.
 * It uses the active buffer when the index is the expected one and the other buffer when the index
 * runs ahead. Index gaps pad, flush and clear the buffers. All sequencing state lives on the
 * kernel; the handler keeps none of its own.
 */
package com.velnevel.fishhunter.core.service

import android.os.Handler
import android.os.Message
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.sonar.KernelCallback
import com.velnevel.fishhunter.core.sonar.SonarKernel
import com.velnevel.fishhunter.core.utils.toPositiveInt
import com.velnevel.fishhunter.data.SonarView
import java.lang.ref.WeakReference
import javax.inject.Inject
import timber.log.Timber

class SonarUdpMessageHandler @Inject constructor(
    private val weakSonarKernel: WeakReference<SonarKernel>,
    private val kernelCallback: KernelCallback
) : Handler.Callback {

    // Handler to update UI (receive messages from thread)
    override fun handleMessage(msg: Message): Boolean {
        // If the kernel has been garbage collected, returning false reports the message as
        // unhandled.
        val sonarKernel = weakSonarKernel.get() ?: return false
        var psString: String?
        var psStringByte: ByteArray?

        when (SocketState.enumOf(msg.what)) {
            SocketState.READ -> {
                kernelCallback.showLoading()

                // In the bathymetric map view each datagram advances the counter with true;
                // FUNCTION_FAILED advances it with false.
                if (sonarKernel.sonarView === SonarView.BathymetricMap) {
                    kernelCallback.nextCounter(true)
                }
                // A counter launched by a SONAR_REBOOT_TIMESTAMP message is removed by the first
                // datagram that follows it.
                if (sonarKernel.isCounterOn) {
                    sonarKernel.isCounterOn = false
                    kernelCallback.removeCounter()
                }

                val bytesRead = msg.arg1
                psStringByte = msg.obj as ByteArray

                // Datagrams shorter than one ping are decoded as UTF-8 text, logged as an error
                // and dropped without touching any buffer.
                if (bytesRead < SonarKernel.BYTE_PER_PING) {
                    psString = String(psStringByte, Charsets.UTF_8)
                    Timber.e(psString)
                    return true
                }

                // Byte 18 holds the packet index that every sequencing check below compares with
                // expectedPacketIndex.
                sonarKernel.currentPacketIndex = psStringByte[18].toPositiveInt()

                // Only the directional casting view reads the transducer count, from byte 3. A
                // change of count clears the buffers before the new count is stored, so the buffer
                // cap below follows it. Other views keep the count set earlier.
                if (sonarKernel.sonarView === SonarView.DirectionalCasting) {
                    val incomingNumOfTransducers = psStringByte[3].toPositiveInt()
                    if (sonarKernel.runningNumOfTransducers != incomingNumOfTransducers) {
                        sonarKernel.clearInputBufferCounterAndIndex(true)
                    }
                    sonarKernel.runningNumOfTransducers = incomingNumOfTransducers
                }

                // With one transducer the expected index is copied from the incoming one, so the
                // gap test below sees a difference of zero.
                if (sonarKernel.runningNumOfTransducers == 1) {
                    sonarKernel.expectedPacketIndex = sonarKernel.currentPacketIndex
                }

                Timber.d("currentPacketIndex " + sonarKernel.currentPacketIndex + " and expectedPacketIndex " + sonarKernel.expectedPacketIndex)

                // An expected index of -1, as STUCK sets, or a jump of more than one makes the
                // code resynchronise. In Fishing3D the partly filled active buffer is padded and
                // flushed, then the buffers are cleared with true. Example: expected 4 and current
                // 7 differ by 3 and reset.
                if (sonarKernel.expectedPacketIndex == -1 || Math.abs(sonarKernel.currentPacketIndex - sonarKernel.expectedPacketIndex) > 1) {
                    if (sonarKernel.sonarView === SonarView.Fishing3D) {
                        if (sonarKernel.currentBufferIndex == 0) {
                            // The flush needs the channel counter above 4. trxNumber = 9 - counter
                            // - 2, so counters 5, 6 and 7 pick cached rows 2, 1 and 0. A counter
                            // of 8 or more gives a negative row, which skips the 1026-byte copy,
                            // but the buffer is still passed on.
                            if (sonarKernel.packetChannelIndexCounter > 4) {
                                val trxNumber = 9 - sonarKernel.packetChannelIndexCounter - 2
                                if ((trxNumber >= 0) && trxNumber < 3) {
                                    for (i in 0..1025) {
                                        sonarKernel.inputBuffer[sonarKernel.inputOffset + i] = sonarKernel.cachedGoodPacketDataFor3dBottom[trxNumber][i]
                                    }
                                }
                                // Unlike the call at the end, this passes the whole buffer size as
                                // both the received count and the offset.
                                sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer, sonarKernel.inputBuffer.size, sonarKernel.inputBuffer.size)
                            }
                        } else {
                            // Same padding and flush for the second buffer, using its own counter
                            // and offset.
                            if (sonarKernel.packetChannelIndexCounter2 > 4) {
                                val trxNumber = 9 - sonarKernel.packetChannelIndexCounter2 - 2
                                if ((trxNumber >= 0) && trxNumber < 3) {
                                    for (i in 0..1025) {
                                        sonarKernel.inputBuffer2[sonarKernel.inputOffset2 + i] = sonarKernel.cachedGoodPacketDataFor3dBottom[trxNumber][i]
                                    }
                                }
                                sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer2, sonarKernel.inputBuffer2.size, sonarKernel.inputBuffer2.size)
                            }
                        }
                    }

                    sonarKernel.clearInputBufferCounterAndIndex(true)
                }

                // An in-sequence packet is appended to the active buffer: inputBuffer when
                // currentBufferIndex is 0, inputBuffer2 otherwise.
                if (sonarKernel.currentPacketIndex == sonarKernel.expectedPacketIndex) {
                    if (sonarKernel.currentBufferIndex == 0) {
                        for (i in 0..bytesRead - 1) {
                            // Bytes past runningNumOfTransducers * BYTE_PER_PING are dropped and
                            // the offset is clamped to that cap, but the received count grows by
                            // the whole datagram. Example: with cap C and offset C - 10, a 30-byte
                            // datagram writes 10 bytes, sets the offset to C and adds 30.
                            if (sonarKernel.inputOffset + i < sonarKernel.runningNumOfTransducers * SonarKernel.BYTE_PER_PING) {
                                sonarKernel.inputBuffer[sonarKernel.inputOffset + i] = psStringByte[i]
                            }
                        }
                        sonarKernel.inputOffset = Math.min(sonarKernel.inputOffset + bytesRead, sonarKernel.runningNumOfTransducers * SonarKernel.BYTE_PER_PING)
                        sonarKernel.receivedByteCount = sonarKernel.receivedByteCount + bytesRead
                        // Byte 24's signed value plus one is added to the channel counter, so a
                        // byte of 2 adds 3. This counter is what the Fishing3D flush tests against
                        // 4.
                        if (bytesRead > 24) {
                            val trxNumber = psStringByte[24] + 1
                            sonarKernel.packetChannelIndexCounter = sonarKernel.packetChannelIndexCounter + trxNumber
                        }
                    } else {
                        for (i in 0..bytesRead - 1) {
                            if (sonarKernel.inputOffset2 + i < sonarKernel.runningNumOfTransducers * SonarKernel.BYTE_PER_PING) {
                                sonarKernel.inputBuffer2[sonarKernel.inputOffset2 + i] = psStringByte[i]
                            }
                        }
                        sonarKernel.inputOffset2 = Math.min(sonarKernel.inputOffset2 + bytesRead, sonarKernel.runningNumOfTransducers * SonarKernel.BYTE_PER_PING)
                        sonarKernel.receivedByteCount2 = sonarKernel.receivedByteCount2 + bytesRead

                        if (bytesRead > 24) {
                            val trxNumber = psStringByte[24] + 1
                            sonarKernel.packetChannelIndexCounter2 = sonarKernel.packetChannelIndexCounter2 + trxNumber
                        }
                    }
                } else {
                    // Only the pair expected 10 and current 0 bypasses this test. Any other index
                    // at or below the expected one is logged as a skipped ping and dropped.
                    // Example: with expected 5, current 4 is dropped and current 6 continues.
                    if (sonarKernel.expectedPacketIndex != 10 || sonarKernel.currentPacketIndex != 0) {   // That's ok
                        if (sonarKernel.currentPacketIndex <= sonarKernel.expectedPacketIndex) {
                            Timber.e("PING SKIPPED: expected Index: " + sonarKernel.expectedPacketIndex + "  currentIndex: " + sonarKernel.currentPacketIndex)
                            return true
                        }
                    }

                    // A packet ahead of the expected index goes to the inactive buffer:
                    // inputBuffer2 when buffer 0 is active, inputBuffer otherwise. It uses the
                    // same cap, count and channel counter rules as above.
                    if (sonarKernel.currentBufferIndex == 0) {
                        for (i in 0..bytesRead - 1) {
                            if (sonarKernel.inputOffset2 + i < sonarKernel.runningNumOfTransducers * SonarKernel.BYTE_PER_PING) {
                                sonarKernel.inputBuffer2[sonarKernel.inputOffset2 + i] = psStringByte[i]
                            }
                        }
                        if (sonarKernel.inputOffset2 + bytesRead < sonarKernel.runningNumOfTransducers * SonarKernel.BYTE_PER_PING) {
                            sonarKernel.inputOffset2 = sonarKernel.inputOffset2 + bytesRead
                        } else {
                            sonarKernel.inputOffset2 = sonarKernel.runningNumOfTransducers * SonarKernel.BYTE_PER_PING
                        }
                        sonarKernel.receivedByteCount2 = sonarKernel.receivedByteCount2 + bytesRead

                        if (bytesRead > 24) {
                            val trxNumber = psStringByte[24] + 1
                            sonarKernel.packetChannelIndexCounter2 = sonarKernel.packetChannelIndexCounter2 + trxNumber
                        }
                    } else {
                        for (i in 0..bytesRead - 1) {
                            if (sonarKernel.inputOffset + i < sonarKernel.runningNumOfTransducers * SonarKernel.BYTE_PER_PING) {
                                sonarKernel.inputBuffer[sonarKernel.inputOffset + i] = psStringByte[i]
                            }
                        }
                        if (sonarKernel.inputOffset + bytesRead < sonarKernel.runningNumOfTransducers * SonarKernel.BYTE_PER_PING) {
                            sonarKernel.inputOffset = sonarKernel.inputOffset + bytesRead
                        } else {
                            sonarKernel.inputOffset = sonarKernel.runningNumOfTransducers * SonarKernel.BYTE_PER_PING
                        }
                        sonarKernel.receivedByteCount = sonarKernel.receivedByteCount + bytesRead

                        if (bytesRead > 24) {
                            val trxNumber = psStringByte[24] + 1
                            sonarKernel.packetChannelIndexCounter = sonarKernel.packetChannelIndexCounter + trxNumber
                        }
                    }

                    // The first out-of-sequence packet only raises countOfMissingPing. Once that
                    // count is at least 1, the next one flushes the active Fishing3D buffer as
                    // above and clears with false instead of true.
                    if (sonarKernel.countOfMissingPing < 1) {
                        sonarKernel.countOfMissingPing++
                    } else {
                        if (sonarKernel.sonarView === SonarView.Fishing3D) {
                            if (sonarKernel.currentBufferIndex == 0) {
                                if (sonarKernel.packetChannelIndexCounter > 4) {
                                    val trxNumber = 9 - sonarKernel.packetChannelIndexCounter - 2
                                    if ((trxNumber >= 0) && trxNumber < 3) {
                                        for (i in 0..1025) {
                                            sonarKernel.inputBuffer[sonarKernel.inputOffset + i] = sonarKernel.cachedGoodPacketDataFor3dBottom[trxNumber][i]
                                        }
                                    }
                                    sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer, sonarKernel.inputBuffer.size, sonarKernel.inputBuffer.size)
                                }
                            } else {
                                if (sonarKernel.packetChannelIndexCounter2 > 4) {
                                    val trxNumber = 9 - sonarKernel.packetChannelIndexCounter2 - 2
                                    if ((trxNumber >= 0) && trxNumber < 3) {
                                        for (i in 0..1025) {
                                            sonarKernel.inputBuffer2[sonarKernel.inputOffset2 + i] = sonarKernel.cachedGoodPacketDataFor3dBottom[trxNumber][i]
                                        }
                                    }
                                    sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer2, sonarKernel.inputBuffer2.size, sonarKernel.inputBuffer2.size)
                                }
                            }

                        }
                        sonarKernel.clearInputBufferCounterAndIndex(false)

                    }
                }

                Timber.d("case receivedByteCount " + sonarKernel.receivedByteCount)
                Timber.d("case receivedByteCount2 " + sonarKernel.receivedByteCount2)

                // Every packet that reaches this point ends with the active buffer passed to
                // checkForEndOfUdpData, together with its running byte count and write offset.
                if (sonarKernel.currentBufferIndex == 0) {
                    sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer, sonarKernel.receivedByteCount, sonarKernel.inputOffset)
                } else {
                    sonarKernel.checkForEndOfUdpData(sonarKernel.inputBuffer2, sonarKernel.receivedByteCount2, sonarKernel.inputOffset2)
                }
            }
            SocketState.OPEN -> {
                Timber.d("case UdpKernel.UDP_DATAGRAMSOCKET_OPEN")
                sonarKernel.sonarWifiJustConnected()
                Timber.d("UDP SOCKET OPENED")
            }
            SocketState.FAILED -> {
                Timber.d("case UdpKernel.UDP_DATAGRAMSOCKET_FAILED")
                // A failed start and a silent sonar both show a toast and close the screen; only
                // the message differs.
                kernelCallback.showToast(R.string.connection_initialization_failure)
                kernelCallback.killScreen()
            }
            SocketState.SILENT -> {
                Timber.d("case UdpKernel.UDP_DATAGRAMSOCKET_SILENT")
                kernelCallback.showToast(R.string.sonar_silent_please_reboot)
                kernelCallback.killScreen()
            }
            SocketState.STUCK -> {
                Timber.d("case UdpKernel.UDP_DATAGRAMSOCKET_STUCK")
                // With the expected index at -1, the next READ takes the resynchronising branch,
                // unless a single transducer overwrites the index first.
                sonarKernel.expectedPacketIndex = -1
                sonarKernel.currentPacketIndex = -1
            }
            SocketState.START_INIT_AUTORANGING -> {
                kernelCallback.showToast(R.string.optimizing_range_settings)
                kernelCallback.showLoading()
            }
            SocketState.SONAR_REBOOT_TIMESTAMP -> {
                // obj is null when it is not a String. The value "20" shows the unstable-link
                // toast once, because showToast is then cleared. Any other value, null included,
                // launches the counter that the next READ removes.
                psString = msg.obj as? String
                Timber.d("SONAR_REBOOT_TIMESTAMP $psString")
                if (psString == "20") {
                    if (sonarKernel.showToast) {
                        sonarKernel.showToast = false
                        kernelCallback.showToast(R.string.communication_with_sonar_is_unstable)
                    }
                } else {
                    sonarKernel.isCounterOn = true
                    kernelCallback.launchCounter()
                }
            }
            SocketState.FUNCTION_FAILED -> {
                psString = msg.obj as? String
                // Null or blank text skips the toasts. FREQ FAILED and MODE FAILED each toast and
                // continue. Any other text toasts, resets the channel and returns before the
                // counter and screen steps.
                if (!psString.isNullOrBlank()) {
                    if (psString == "FREQ FAILED") {
                        kernelCallback.showToast(R.string.sonar_not_responding)
                    } else if (psString == "MODE FAILED") {
                        kernelCallback.showToast(R.string.communication_with_sonar_is_unstable)
                    } else {
                        kernelCallback.showToast(R.string.communication_with_sonar_is_unstable)
                        kernelCallback.resetChannel()
                        return true
                    }
                }
                if (sonarKernel.sonarView === SonarView.BathymetricMap) {
                    kernelCallback.nextCounter(false)
                }
                if (sonarKernel.sonarIsOn) {
                    kernelCallback.killScreen()
                }
            }
            else -> {
                // States not listed above are reported as unhandled.
                return false
            }
        }
        return true
    }
}
