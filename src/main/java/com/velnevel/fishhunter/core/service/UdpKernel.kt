/*
 * Drives a UDP link to a sonar with three worker threads that share the kernel's fields. UdpThread
 * listens on local port 2000 and turns each full 1026-byte ping into shared state: the echoed
 * range, pulse width, gain, TVG, mode and channel, plus the depth windows and history. It forwards
 * those pings to messageHandler. MonitorThread ticks about every 100 ms as a state machine over
 * MonitorState: it compares the echoed settings with the requested ones and queues correcting
 * commands. SendThread drains the command queue about every 50 ms. A stream needs connect(), then
 * requestStreamSetup, which sets frequency, then mode, then starts streaming either straight to
 * STREAM_ON or through auto-ranging.
 */
package com.velnevel.fishhunter.core.service

import android.os.Handler
import android.os.Looper
import com.velnevel.fishhunter.core.sonar.CommandInterface
import com.velnevel.fishhunter.core.sonar.KernelCallback
import com.velnevel.fishhunter.core.sonar.SonarDepthFinder
import com.velnevel.fishhunter.core.sonar.getDepthInMeterForPosition
import com.velnevel.fishhunter.core.sonar.getGainForPower
import com.velnevel.fishhunter.core.sonar.getPulseWidthForPower
import com.velnevel.fishhunter.core.utils.DateTimeUtils
import com.velnevel.fishhunter.core.utils.SonarConstants
import com.velnevel.fishhunter.core.utils.decodeSonarRangeIntFromRangeByte
import com.velnevel.fishhunter.core.utils.getPulseWidthAndGainLetter
import com.velnevel.fishhunter.core.utils.getTvgLetter
import com.velnevel.fishhunter.core.utils.toPositiveInt
import com.velnevel.fishhunter.feature.sonar.sonarview.DeviceStateUpdater
import com.velnevel.fishhunter.feature.sonar.sonarview.SonarConfigData
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.io.InterruptedIOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Implements CommandInterface by handing each requestNew* call to the current MonitorThread. Calls
 * made before connect() or after disconnect() find monitorThread null and are dropped. The
 * handler, state updater and callback may all be null and are only used through safe calls.
 */
class UdpKernel @Inject constructor(
  numOfTransducers: Int,
  sonarConfigData: SonarConfigData,
  private val sonarIp: String,
  private val messageHandler: Handler?,
  private val isDebugWifiMode : Boolean,
  private val deviceStateUpdater: DeviceStateUpdater?,
  private val kernelCallback: KernelCallback?,
): CommandInterface {

  /**
   * Minimal form for reaching a sonar at the given address: one transducer, default
   * SonarConfigData and debug mode off. With no handler, updater or callback, no messages are
   * posted and no UI state is updated.
   */
  constructor(sonarIp: String) : this(
    1,
    SonarConfigData(),
    sonarIp,
    null,
    false,
    null,
    null
  )

  /**
   * Copied from ping byte 19 by fetchSettingInfoFromBuffer. streamingData multiplies it by 1000 to
   * get the silence window after which it assumes the sonar reboots, and posts a 20-second warning
   * while it equals 20.
   */
  private var sonarSecondsBeforeReboot = 0
  /**
   * Gate for forwarding pings to messageHandler while in STREAM_ON. triggerRecordingData flips it,
   * so two calls restore the previous state.
   */
  private var startRecordingData = true

  // The thread that wraps the Receiving socket and takes care of waiting for data
  private var udpThread: UdpThread? = null

  // The thread that sends the queued commands to the sonar
  private var sendThread: SendThread? = null

  // The thread that drives the stream state machine
  private var monitorThread: MonitorThread? = null
  /**
   * udpLock and sendThreadLock guard only their thread's paused flag and its wait/notify.
   * monitorLock also serializes the mode writes in setCurrentMonitorToStreamOn and stopStream.
   */
  private val udpLock = Object()
  private val monitorLock = Object()
  private val sendThreadLock = Object()

  /**
   * Auto-ranging probe state: the range requested for the current startup position, that position,
   * and the ping timestamps used to tell a fresh reading from one already counted.
   */
  private var requestedAutoRangingRange = 0
  private var currentAutoRangingPosition = 0
  private var currentAutoRangingPingTimestamp: Long = 0
  private var autoRangingLastPingTimestamp: Long = 0
  private var currentAutoRangingPositionSilenceCount = 0

  /**
   * Pulse width and gain that the current probe position asks the sonar for. They are copied into
   * requestedPulseWidth and requestedGain when the probe finishes.
   */
  private var requestedAutoRangingGain = 0
  private var requestedAutoRangingPulseWidth = 0

  /**
   * Fresh pings counted since all three probe settings were confirmed. streamAutoRangeStartupRange
   * moves on once this exceeds NUMBER_OF_AUTORANGING_READINGS (5), so six new pings are needed per
   * position.
   */
  private var currentNumberOfAutoRangingReadings = 0
  private var readyForReadings = false

  /**
   * For each of range, pulse width and gain there are three fields: whether the echo has matched
   * the probe request, the last echoed value, and how many ticks they have disagreed. An echoed
   * value of -1 means nothing has been echoed since the probe was set. More than 50 disagreements
   * abort auto-ranging.
   */
  private var didSetAutoRangingRange = false
  private var autoRangingSonarRangeInt = 0
  private var autoRangingRangeInequalityCount = 0

  private var didSetAutoRangingPulseWidth = false
  private var autoRangingSonarPulseWidthInt = 0
  private var autoRangingPulseWidthInequalityCount = 0

  private var didSetAutoRangingGain = false
  private var autoRangingSonarGainInt = 0
  private var autoRangingGainInequalityCount = 0

  /**
   * Reset to 0 whenever a UdpThread is constructed and incremented for each full-size ping.
   */
  private var numberOfPingsReceived = 0

  // Outgoing Commands
  private val sendCommandBuffer = ConcurrentLinkedQueue<String>()

  /**
   * Set when streamingData decides the sonar is about to reboot. processReboot gives up to
   * STREAM_IDLE once 60 s have passed since this time.
   */
  private var afterRebootTimestamp: Long = 0
  /**
   * Wall time of the last full-size ping. A value of 0 means no ping has arrived since startStream
   * cleared it, which streamStarting uses to keep waiting.
   */
  private var lastPingTimestamp: Long = 0
  /**
   * The echoed settings below use -1 for "not yet reported": setupMode, setupFrequency and
   * startStream write -1, and the monitor skips comparing any value that is still -1.
   */
  private var sonarModeInt = 0
  private var sonarChannelInt = 0
  /**
   * Starts from the constructor argument but is overwritten with the mode byte of every full-size
   * ping.
   */
  private var numOfTransducers = numOfTransducers

  /**
   * Stored as the reported digit minus one: a "#U" reply carrying 2 gives 1 and carrying 1 gives
   * 0. This matches requestedFrequency = if (isHi) 1 else 0, so the two compare directly.
   */
  private var sonarFrequencyInt = 0
  private var sonarRangeInt = 0
  /**
   * Set by checkDepthForRangeAdjustment after 30 zero-depth readings at range 4. streamingData
   * clears it when it restarts the range finder.
   */
  private var mustReintializeAutoRanging = false
  private var sonarTvgInt = 0
  private var sonarPulseWidthInt = 0
  private var sonarGainInt = 0
  /**
   * Both start from the saved config. triggerIsAutoRanging and updateNewPowerInt change them
   * later. The power index is only applied in manual mode, and only for values 0..24.
   */
  private var isAutoRanging = sonarConfigData.isAutoRange
  private var sonarPowerInt = sonarConfigData.powerIndex
  /**
   * Rolling windows filled from each settings ping. Bottom intensity and bottom window size keep
   * at most five entries, the depth list at most ten. They are synchronized lists, and the update*
   * helpers also lock on them around their multi-step reads and writes.
   */
  private val sonarBottomLast3MaxIntensity = Collections.synchronizedList(LinkedList<Int>())
  private val sonarBottomLast3WindowSize = Collections.synchronizedList(LinkedList<Int>())
  /**
   * One slot per range index 0..5, slot 6 for range 11 and slot 7 for range 14. A timing value of
   * -1 means the slot was never recorded. checkDepthForRangeAdjustment reads these to veto a step
   * down.
   */
  private val sonarDepthHistoryArray = FloatArray(8) { -1.0F }
  private val sonarDepthHistoryTimingArray = LongArray(8) { -1 }
  private val currentAutoRangingDepthList = Collections.synchronizedList(LinkedList<Float>())

  /**
   * UNKNOWN until a UdpThread is built. It becomes OPEN when that thread binds its socket and
   * FAILED when it cannot. disconnect and the reboot-and-disconnect path set CLOSED.
   */
  var connectionState = SocketState.UNKNOWN
    private set

  private var isPaused = false

  fun triggerRecordingData(){
    startRecordingData = startRecordingData.not()
  }

  /**
   * Replaces all three workers and can be called again to reconnect. Each old worker is cancelled
   * before its replacement is created; for the receiver this closes the old socket on port 2000
   * before the new one binds it. The UdpThread constructor sets connectionState, so the state is
   * already OPEN or FAILED when this returns.
   */
  fun connect() {
    udpThread?.cancel()
    udpThread = UdpThread(sonarIp).apply { start() }

    sendThread?.cancel()
    sendThread = SendThread().apply { start() }

    monitorThread?.cancel()
    monitorThread = MonitorThread().apply { start() }
  }

  fun checkIfPaused(): Boolean {
    return isPaused
  }

  /**
   * Runs on the IO dispatcher because it blocks. It clears the queue and enqueues the reboot
   * command five times, starts a fresh SendThread, and loops until the queue is empty. It then
   * stops that sender and marks the connection CLOSED. The receiver and monitor threads keep
   * running.
   */
  suspend fun sendRebootCommandAndDisconnect() {
    withContext(Dispatchers.IO) {
      sendRebootCommand(5)
      sendThread?.cancel()
      sendThread = SendThread().apply { start() }
      // Spins until SendThread has polled every queued command off the queue.
      while (sendCommandBuffer.size > 0) {
      }
      sendThread?.cancel()
      connectionState = SocketState.CLOSED
    }
  }

  /**
   * Queues the delay command five times. Values above 4 are sent as 0, for example 7 becomes
   * "$O0".
   */
  fun sendDelayCommand(delay: Int) {
    sendT1DelayCommand(delay, 5)
  }

  /**
   * Cancels and drops all workers, so later request* calls are ignored, then posts CLOSED.
   * MonitorThread.cancel only clears its loop flag, so that thread exits after its current tick
   * and sleep.
   */
  fun disconnect() {

    udpThread?.cancel()
    udpThread = null

    sendThread?.cancel()
    sendThread = null

    monitorThread?.cancel()
    monitorThread = null

    connectionState = SocketState.CLOSED

    messageHandler?.obtainMessage(SocketState.CLOSED.code)?.sendToTarget()
  }

  fun checkIfConnected(): Boolean {
    return connectionState == SocketState.OPEN
  }

  /**
   * Restarts only the receiver and sender, and only those that currently exist, so it never starts
   * workers after disconnect. The monitor keeps its state. The new receiver binds its fixed port
   * 2000.
   */
  fun restartSocketsThreads(port: Int) {

    udpThread?.cancel()
    if (udpThread != null) {
      udpThread = UdpThread(sonarIp).apply { start() }
    }

    sendThread?.cancel()
    if (sendThread != null) {
      sendThread = SendThread().apply { start() }
    }
  }

  /**
   * Only sets flags. Each worker blocks at the top of its next loop pass, so a receive already in
   * progress still completes and is processed.
   */
  fun pause() {
    isPaused = true
    udpThread?.onPause()
    monitorThread?.onPause()
    sendThread?.onPause()
  }

  /**
   * Clears each flag and notifies the waiting thread.
   */
  fun resume() {
    isPaused = false
    udpThread?.onResume()
    monitorThread?.onResume()
    sendThread?.onResume()
  }

  /**
   * Owns the receiving socket on local port 2000. Its constructor opens the socket and reports
   * OPEN or FAILED. run() then loops receive, parse and a 20 ms sleep until cancel closes the
   * socket.
   */
  inner class UdpThread(sonarIp: String) : Thread() {
    private var udpThreadRun = false

    // Basic
    private val bufferSize = 1026

    // Network
    private val port = 2000

    /**
     * Resolved from the constructor's address and only logged here; sending happens in SendThread.
     */
    private val sonarAddr = InetAddress.getByName(sonarIp)
    /**
     * If binding port 2000 throws, the error is kept and the property falls back to an unbound
     * socket, so it always holds one. The init block below runs after these initializers and
     * rethrows the saved error to take its failure path.
     */
    private var socketOpenError: IOException? = null
    private val datagramSocket = try {
      DatagramSocket(port)
    } catch (e: IOException) {
      socketOpenError = e
      DatagramSocket(null as SocketAddress?)
    }
    /**
     * Bottom finder used on every settings ping of this thread. cancel resets it.
     */
    private val autoRangingDepthFinder = SonarDepthFinder()

    private var udpThreadPaused = false

    /**
     * Each pass waits while paused, blocks in receive for one datagram, routes it by the monitor's
     * current mode, then sleeps 20 ms. An IOException, including the one raised when cancel closes
     * the socket, is logged and the loop re-checks udpThreadRun. If the socket failed to open,
     * udpThreadRun is false and run() returns at once.
     */
    override fun run() {
      Timber.d("FH: UDP Thread")
      Looper.prepare()
      while (udpThreadRun) {
        synchronized(udpLock) {
          while (udpThreadPaused) {
            try {
              Timber.d("UdpThread PAUSED")
              udpLock.wait()
            } catch (e: InterruptedException) {
              e.printStackTrace()
            }
          }
        }
        try {
          // A new buffer for each packet. A full-size buffer is posted to the handler as the
          // message object, so reusing it would let the next receive overwrite data the handler
          // may not have read yet.
          val buffer = ByteArray(bufferSize)
          val datagramPacket = DatagramPacket(buffer, buffer.size)
          datagramPacket.length = bufferSize
          datagramSocket.receive(datagramPacket)
          val numberOfBytes: Int = datagramPacket.length
          Timber.d("numberOfBytes $numberOfBytes")
          // While the monitor waits for a mode or frequency reply, only 5-byte replies are parsed
          // and any ping arriving then is ignored. In every other mode, only packets that fill all
          // 1026 bytes count.
          when (monitorThread?.currentMonitorMode) {
            MonitorState.SETTING_MODE -> {
              // A setting reply is exactly five bytes framed by 255 and 254. The String is built
              // from the whole buffer, but only the characters at indexes 1 to 3 are read.
              if (datagramPacket.length == 5 && isValidSettingPayload(buffer, datagramPacket.length)) {
                // {255, '#', 'V', mode digit, 254}
                val modeString = String(buffer)
                val identifier = modeString.substring(1,3)
                if (identifier == "#V") {
                  // The one character after the identifier is the mode digit. A non-digit leaves
                  // sonarModeInt at -1, so processSettingMode keeps resending the mode command.
                  val strMode = modeString.substring(3,4)
                  val modeInt = strMode.toIntOrNull()
                  if (modeInt != null) {
                    sonarModeInt = modeInt
                    Timber.d("MODE SET TO $modeInt")
                  }
                }
              }
            }
            // Same frame as the mode reply but with the "#U" identifier. Its digit is stored minus
            // one, for example 2 becomes 1.
            MonitorState.SETTING_FREQUENCY -> {
              Timber.d("FH: payload ${String(buffer)}")
              if (datagramPacket.length == 5 && isValidSettingPayload(buffer, datagramPacket.length)) {
                // {255, '#', 'U', frequency digit, 254}
                val freqString = String(buffer)
                val identifier = freqString.substring(1,3)
                if (identifier == "#U") {
                  val strFreq = freqString.substring(3,4)
                  val freqInt = strFreq.toIntOrNull()
                  if (freqInt != null) {
                    sonarFrequencyInt = freqInt - 1
                    Timber.d("FREQ SET TO $freqInt")
                  }
                }
              }
            }
            else -> {

              // Only a packet that fills the whole 1026-byte buffer is treated as a ping.
              if (numberOfBytes == bufferSize) {
                // VALID PING
                if (monitorThread?.currentMonitorMode != MonitorState.STREAM_ENDING) {
                  // A full-size ping moves an idle or rebooting monitor to STREAM_ON. Other
                  // states keep their own transitions.
                  monitorThread?.setCurrentMonitorToStreamOn()
                }
                // Every accepted ping refreshes this timestamp. The monitor's start, stuck,
                // reboot, silence and end checks all measure from it.
                lastPingTimestamp = DateTimeUtils.getCurrentTimestamp()
                numberOfPingsReceived++
                sonarModeInt = buffer[3].toPositiveInt()
                // The number of transducers follows the mode byte of each ping.
                numOfTransducers = sonarModeInt
                // Byte 24 carries the channel 1-based. getTransducerIndex subtracts one, so a
                // reported 1 becomes channel 0, and a reported 0 becomes -1, which the monitor
                // treats as unknown.
                val sonarChannelResponse = buffer[24].toPositiveInt()
                sonarChannelInt = getTransducerIndex(sonarChannelResponse)
                // Because && binds tighter than ||, this reads (mode > 1 and channel 0) or mode 1.
                // In multi-transducer modes only channel-0 pings update the settings, depth
                // windows, depth history and UI. Pings from other channels are still counted and
                // forwarded.
                if (sonarModeInt > 1 && sonarChannelInt == 0 || sonarModeInt == 1) {
                  fetchSettingInfoFromBuffer(buffer)
                  updateSonarConfigUi()
                }

                Timber.d("Config: Range:$sonarRangeInt PulseWidth:$sonarPulseWidthInt Gain:$sonarGainInt TVG:$sonarTvgInt Freq:$sonarFrequencyInt  Mode:$sonarModeInt channel:$sonarChannelInt")
                // Pings reach the handler only in STREAM_ON while recording is on, or in any mode
                // in debug Wi-Fi mode. During auto-ranging probes they update state without being
                // forwarded. The message carries the byte count in arg1, -1 in arg2 and the buffer
                // as obj.
                if ((monitorThread?.currentMonitorMode == MonitorState.STREAM_ON
                      && startRecordingData == true)
                  || isDebugWifiMode
                  ) {
                  messageHandler?.obtainMessage(SocketState.READ.code, numberOfBytes, -1, buffer)?.sendToTarget()
                }
              } else {
                // Short packets outside the setting modes are dropped without changing any state.
                Timber.d("PING THROWN AWAY")
              }
            }
          }
          try {
            // Paces the loop; packets that arrive meanwhile wait in the socket's receive buffer.
            sleep(20)
          } catch (e: InterruptedException) {
            e.printStackTrace()
          }
        } catch (iioException: InterruptedIOException) {
          // Caught before the general IOException because it is a subclass. Both branches only
          // log, and the loop continues while udpThreadRun holds.
          Timber.d("InterruptedIOException")
          iioException.printStackTrace()
        } catch (ioException: IOException) {
          Timber.d("IOException")
          ioException.printStackTrace()
        }
      }
    }

    /**
     * Reads the sonar's current settings out of a ping into both the live fields and the
     * autoRanging* copies, so streamingData and the probe compare against the same echo. It then
     * runs the depth finder and pushes depth, bottom window size and bottom intensity into their
     * rolling windows. It records the depth under the current range in the history. The range is
     * decoded first, so the depth conversion uses this ping's range.
     */
    private fun fetchSettingInfoFromBuffer(buffer: ByteArray) {
      val range1Int: Int
      val pulseWidth1Int: Int
      val gain1Int: Int
      val tvg1Int: Int

      sonarSecondsBeforeReboot = buffer[19].toPositiveInt()

      // The decoder is given the previous range as well as byte 1.
      range1Int = decodeSonarRangeIntFromRangeByte(
        buffer[1],
        sonarRangeInt,
      )
      sonarRangeInt = range1Int
      // Writing the echo here replaces the -1 that setAutoRangingParametersForPosition left, which
      // lets the probe loop start judging.
      autoRangingSonarRangeInt = sonarRangeInt

      pulseWidth1Int = buffer[2].toPositiveInt()
      sonarPulseWidthInt = pulseWidth1Int
      autoRangingSonarPulseWidthInt = sonarPulseWidthInt

      gain1Int = buffer[20].toPositiveInt()
      sonarGainInt = gain1Int
      autoRangingSonarGainInt = sonarGainInt

      tvg1Int = buffer[17].toPositiveInt()
      sonarTvgInt = tvg1Int

      autoRangingDepthFinder.runDepthFinder(buffer, true)

      // Converts the bottom position found in this ping to metres for the range just decoded.
      val currentDepth = getDepthInMeterForPosition(
        autoRangingDepthFinder.getBottom(),
        sonarRangeInt,
      )

      updateCurrentDepthArray(value = currentDepth, arrayAction = 0)
      updateWindowSizeArray(value = autoRangingDepthFinder.getBottomWindowSize(), arrayAction = 0)
      updateMaxIntensityArray(value = autoRangingDepthFinder.getBottomIntensity(), arrayAction = 0)

      // streamAutoRangeStartupRange counts a new reading whenever this timestamp changes. It only
      // advances on pings that passed the channel filter.
      autoRangingLastPingTimestamp = DateTimeUtils.getCurrentTimestamp()

      updateDepthHistory(
        currentDepth = currentDepth,
        autoRangingLastPingTimestamp = autoRangingLastPingTimestamp
      )

    }

    /**
     * While probing startup positions, shows the probe's power index and range. In STREAM_ON it
     * marks auto-ranging as not running and shows the range. Other modes change nothing.
     */
    private fun updateSonarConfigUi() {
      val temp: Int
      when (monitorThread?.currentMonitorMode) {
        MonitorState.STREAM_AUTORANGING_LOOP_THROUGH_STARTUP_RANGE -> {
          // Example: a probe echo of pulse width 5 and gain 4 gives power index 5 - 3 = 2.
          temp = getPowerIndexForComponents(autoRangingSonarPulseWidthInt, autoRangingSonarGainInt)
          deviceStateUpdater?.updatePowerSetting(temp)
          deviceStateUpdater?.updateAutoRangeSelection(sonarRangeInt)
        }
        MonitorState.STREAM_ON -> {
          deviceStateUpdater?.updateIsAutoRangeRunning(false)
          deviceStateUpdater?.updateAutoRangeSelection(sonarRangeInt)
          updateCurrentDepthArray(
            value = 0.0F,
            arrayAction = 1,
          )
        }
        else -> {}
      }
    }

    /**
     * Ranges 11 and 14 use the fixed slots 6 and 7. Any other range inside 0..7 indexes the arrays
     * directly, and values outside, such as -1, are not recorded.
     */
    private fun updateDepthHistory(currentDepth: Float, autoRangingLastPingTimestamp: Long) {
      if (sonarRangeInt == 11) {
        sonarDepthHistoryArray[6] = currentDepth
        sonarDepthHistoryTimingArray[6] = autoRangingLastPingTimestamp
      } else if (sonarRangeInt == 14) {
        sonarDepthHistoryArray[7] = currentDepth
        sonarDepthHistoryTimingArray[7] = autoRangingLastPingTimestamp
      } else {
        if (sonarRangeInt >= 0 && sonarRangeInt < sonarDepthHistoryArray.size) {
          sonarDepthHistoryArray[sonarRangeInt] = currentDepth
          sonarDepthHistoryTimingArray[sonarRangeInt] = autoRangingLastPingTimestamp
        }
      }
    }

    fun onPause() {
      synchronized(udpLock) { udpThreadPaused = true }
    }

    fun onResume() {
      synchronized(udpLock) {
        udpThreadPaused = false
        udpLock.notifyAll()
        Timber.d("UdpThread RESUMED")
      }
    }

    /**
     * Closing the socket makes a pending receive throw, so run() gets past the blocked call and
     * sees udpThreadRun false. Errors from closing are only logged.
     */
    fun cancel() {
      try {
        udpThreadRun = false
        datagramSocket.close()
        autoRangingDepthFinder.resetData()
        Timber.d("UdpThread CLOSED")
      } catch (error: Exception) {
        error.printStackTrace()
        Timber.e("UdpThread datagramSocket.close failed")
      }
    }

    /**
     * Runs after the property initializers above, so a saved bind error is rethrown here into the
     * catch. The catch records FAILED and leaves udpThreadRun false. On success it resets the ping
     * count, marks the connection OPEN and posts OPEN.
     */
    init {
      try {
        socketOpenError?.let { throw it }
        numberOfPingsReceived = 0
        Timber.d("socket port " + datagramSocket.port)
        Timber.d("sonarIp $sonarIp")
        Timber.d("port $port")
        Timber.d("sonarAddr $sonarAddr")
        connectionState = SocketState.OPEN
        udpThreadRun = true
        Timber.d("Creating UDP DatagramSocket......")
        messageHandler?.obtainMessage(SocketState.OPEN.code)?.sendToTarget()
      } catch (e: IOException) {
        Timber.e("Creating UDP DatagramSocket FAILED......")
        connectionState = SocketState.FAILED
        udpThreadRun = false
        e.printStackTrace()
        messageHandler?.obtainMessage(SocketState.FAILED.code)?.sendToTarget()
      }
    }

    /**
     * Checks only the frame bytes: the first must be 255 and the byte at length - 1 must be 254.
     * length must be at least 1.
     */
    private fun isValidSettingPayload(payload: ByteArray, length: Int): Boolean {
      val valid = payload.first().toPositiveInt() == 255 && payload[length - 1].toPositiveInt() == 254
      return valid
    }

    /**
     * Converts the sonar's 1-based channel to the 0-based index used by requestedChannel.
     */
    private fun getTransducerIndex(sonarChannelResponse: Int): Int {
      return sonarChannelResponse.minus(1)
    }

  }

  /**
   * An action of 1 returns the integer mean. When more than three readings exist, one highest and
   * one lowest are dropped first. Any other action appends, dropping the oldest once five are
   * held, and returns 0. Example: [10, 50, 20, 30, 40] totals 150; minus 50 and 10 leaves 90;
   * divided by 3 gives 30.
   */
  private fun updateMaxIntensityArray(value: Int, arrayAction: Int): Int {  // 0 = add, 1 = getAverage
    var size: Int
    size = sonarBottomLast3MaxIntensity.size
    synchronized(sonarBottomLast3MaxIntensity) {
      when(arrayAction){
        1 -> {
          if (size == 0) {
            return 0
          } else {
            var total = 0
            var largestIntensity = -1
            var smallestIntensity = -1
            for (i in 0 until size) {
              val currentIntensity = sonarBottomLast3MaxIntensity[i]
              total += currentIntensity
              if (largestIntensity == -1 && smallestIntensity == -1) {
                largestIntensity = currentIntensity
                smallestIntensity = currentIntensity
              } else {
                if (currentIntensity > largestIntensity) {
                  largestIntensity = currentIntensity
                }
                if (currentIntensity < smallestIntensity) {
                  smallestIntensity = currentIntensity
                }
              }
            }
            // With three or fewer readings the plain mean is used, so [10, 20] gives 15. An empty
            // window returns 0 above.
            if (size <= 3) {
              return total / size
            }
            val numberOfReadingsMinusExtremes = size - 2
            val average = (total - largestIntensity - smallestIntensity) / numberOfReadingsMinusExtremes
            return average
          }
        }
        else -> {
          // Removing before adding keeps at most five entries.
          if (size >= 5) {
            sonarBottomLast3MaxIntensity.removeFirst()
          }
          sonarBottomLast3MaxIntensity.add(value)
        }
      }
      return 0
    }
  }
  // WindowSize
  private fun updateWindowSizeArray(value: Int, arrayAction: Int): Int {  // 0 = add, 1 = getAverage
    // Same five-entry window and trimmed mean as updateMaxIntensityArray, for the bottom window
    // size. The first element seeds both extremes and return@forEach skips the compare for it,
    // acting as a continue. Example: [30, 10, 20, 50, 40] gives (150 - 50 - 10) / 3 = 30.
    var size: Int
    size = sonarBottomLast3WindowSize.size
    synchronized(sonarBottomLast3WindowSize) {
      when(arrayAction){
        1 -> {
          if (size == 0) {
            return 0
          } else {
            var total = 0
            var largestWindowSize = -1
            var smallestWindowSize = -1
            sonarBottomLast3WindowSize.forEach {
              total += it
              if (largestWindowSize == -1 && smallestWindowSize == -1) {
                largestWindowSize = it
                smallestWindowSize = it
                return@forEach
              }
              if (it > largestWindowSize) {
                largestWindowSize = it
              }
              if (it < smallestWindowSize) {
                smallestWindowSize = it
              }
            }
            if (size <= 3) {
              return total / size
            }
            val numberOfReadingsMinusExtremes = size - 2
            val average = (total - largestWindowSize - smallestWindowSize) / numberOfReadingsMinusExtremes
            return average.toInt()
          }

        }
        else -> {
          if (size >= 5) {
            sonarBottomLast3WindowSize.removeAt(0)
          }
          sonarBottomLast3WindowSize.add(value)
        }
      }
      return 0
    }
  }

  /**
   * Keeps the last ten depths in metres. Action 1 returns the newest, or 0 when empty. Action 2
   * returns the newest if it is non-zero, else the mean of the strictly positive entries: [4.0,
   * 0.0, 6.0, 0.0] gives 5.0, and all zeros give 0. Any other action appends, dropping the oldest
   * beyond ten.
   */
  private fun updateCurrentDepthArray(value: Float, arrayAction: Int): Float {  // 0 = add, 1 = getLatest, 2 = getAverage
    var size: Int
    size = currentAutoRangingDepthList.size
    synchronized(currentAutoRangingDepthList) {
      when(arrayAction){
        1 -> {
          if (size > 0) {
            return currentAutoRangingDepthList[size -1]
          } else {
            return 0.0F
          }

        }
        2 -> {
          var latestDepth = 0.0F
          if (size > 0) {
            latestDepth = currentAutoRangingDepthList[size -1]
          }

          if (latestDepth == 0.0F) {
            var numberOfValidDepths = 0
            var totalDepth = 0.0F
            for (i in 0 until size) {
              if (currentAutoRangingDepthList[i] > 0.0F) {
                totalDepth = totalDepth.plus(currentAutoRangingDepthList[i])
                numberOfValidDepths++
              }
            }
            return if (numberOfValidDepths > 0) {
              totalDepth / numberOfValidDepths
            } else {
              0.0F // Default if no valid depths are found
            }
          }
          // If the latest depth is non-zero, return it directly
          return latestDepth
        }
        else -> {

          if (size >= 10) {
            currentAutoRangingDepthList.removeAt(0)
          }
          currentAutoRangingDepthList.add(value)
        }
      }
      return 0.0F
    }
  }

  /**
   * Single entry point for the outgoing queue, serialized on the queue object. discardBuffer picks
   * the action. 1 polls the head, or null when empty, for SendThread. 2 clears everything and
   * enqueues numberOfTimes copies. 3 first removes queued range and pulse width commands, then
   * enqueues. Any other value just appends. A numberOfTimes of zero or less returns null before
   * any action, polls included.
   */
  private fun updateCommandBuffer(command: String, discardBuffer: Int, numberOfTimes: Int): String? {

    // 0 = add, 1 = get next command, 2 = clear buffer then add, 3 = drop possible duplicates then add

    if (numberOfTimes <= 0) {
      return null
    }
    synchronized(sendCommandBuffer) {
      when(discardBuffer){
        1 -> {
          return sendCommandBuffer.poll()
        }
        2 -> {
          sendCommandBuffer.clear()
          sendCommandBuffer.addAll(List(numberOfTimes) { command })
        }
        3 -> {
          // Matching is by prefix, so the shallow-water range commands, which share the range
          // prefix, are removed as well. Range and pulse width requests displace each other's
          // queued copies, while gain, TVG and the other commands stay. Example: queue [$X2, $Z…]
          // plus "$X3" gives [$Z…, $X3].
          sendCommandBuffer.removeAll { it.startsWith(COMMAND_RANGE_INT) || it.startsWith(COMMAND_PULSE_WIDTH) }
          sendCommandBuffer.addAll(List(numberOfTimes) { command })
        }
        else -> {
          sendCommandBuffer.addAll(List(numberOfTimes) { command })
        }
      }
      return null
    }
  }

  private fun sendCtxCommand(numberOfTimes: Int): String? {
    // Appends, so the commands already queued are sent first.
    return updateCommandBuffer(COMMAND_CTX, 0, numberOfTimes)
  }

  private fun sendEtxCommand(numberOfTimes: Int): String? {
    // Clears the queue first, so pending setting commands are discarded once the stream is ending.
    return updateCommandBuffer(COMMAND_ETX, 2, numberOfTimes)
  }

  /**
   * freqInt 1 and 2 select their own commands. Any other value, including 0, selects the
   * low-frequency command.
   */
  private fun sendEcholessFrequencyCommand(freqInt: Int, numberOfTimes: Int) {
    val command = when (freqInt) {
      1 -> "${COMMAND_ECHOLESS_HIGH_FREQ}"
      2 -> "${COMMAND_ECHOLESS_SUPER_HIGH_FREQ}"
      else -> "${COMMAND_ECHOLESS_LOW_FREQ}"
    }
    updateCommandBuffer(command, 0, numberOfTimes)
  }

  internal fun sendFrequencyCommand(isHi: Boolean, numberOfTimes: Int) {
    val command = if (isHi) "$COMMAND_HIGH_FREQ" else "$COMMAND_LOW_FREQ"
    updateCommandBuffer(command, 0, numberOfTimes)
  }

  /**
   * Only modes 1, 3 and 5 have commands. Any other value is sent as mode 1.
   */
  private fun sendEcholessModeCommand(mode: Int, numberOfTimes: Int) {
    val command = when (mode) {
      1 -> "$COMMAND_ECHOLESS_MODE_1"
      3 -> "$COMMAND_ECHOLESS_MODE_3"
      5 -> "$COMMAND_ECHOLESS_MODE_5"
      else -> "$COMMAND_ECHOLESS_MODE_1"
    }
    updateCommandBuffer(command, 0, numberOfTimes)
  }

  /**
   * Same mapping as the echoless variant, used during setup by setupMode and processSettingMode.
   */
  internal fun sendModeCommand(mode: Int, numberOfTimes: Int) {
    val command = when (mode) {
      1 -> "$COMMAND_MODE_1"
      3 -> "$COMMAND_MODE_3"
      5 -> "$COMMAND_MODE_5"
      else -> "$COMMAND_MODE_1"
    }
    updateCommandBuffer(command, 0, numberOfTimes)
  }

  /**
   * Accepts ranges 0..5 and the values 11 and 14, and returns without queuing for anything else,
   * including -1. An accepted range marks rangeChanged as RANGE_CHANGED. Ranges 11 and 14 map to
   * their own commands; the others append the number, so 3 becomes "$X3".
   */
  private fun sendRangeCommand(rangeInt: Int, numberOfTimes: Int) {

    when(rangeInt) {
      in 0..5 -> {
        rangeChanged = RangeState.RANGE_CHANGED
      }
      11 -> {
        rangeChanged = RangeState.RANGE_CHANGED
      }
      14 -> {
        rangeChanged = RangeState.RANGE_CHANGED
      }
      else -> return
    }
    val rangeCommand = when(rangeInt) {
      11 -> "${COMMAND_RANGE_SHALLOW_WATER}"
      14 -> "${COMMAND_RANGE_SUPER_SHALLOW_WATER}"
      else -> "${COMMAND_RANGE_INT}$rangeInt"
    }
    updateCommandBuffer(rangeCommand, 3, numberOfTimes)
  }

  /**
   * Only 1..15 are sent, as the prefix plus the letter from getPulseWidthAndGainLetter. Queuing
   * with action 3 drops any range or pulse width command still waiting.
   */
  private fun sendPulseWidthCommand(pulseWidthInt: Int, numberOfTimes: Int) {
    when(pulseWidthInt) {
      in 1..15 -> {
        val pulseWidthCommand = "${COMMAND_PULSE_WIDTH}${getPulseWidthAndGainLetter(pulseWidthInt)}"
        updateCommandBuffer(pulseWidthCommand, 3, numberOfTimes)
      }
      else -> return
    }


  }

  /**
   * Only 1..15 are sent. Gain commands are appended without removing earlier queued gain commands.
   */
  private fun sendGainCommand(gainInt: Int, numberOfTimes: Int) {
    when(gainInt) {
      in 1..15 -> {
        val gainCommand = "${COMMAND_GAIN_INDEX}${getPulseWidthAndGainLetter(gainInt)}"
        updateCommandBuffer(gainCommand, 0, numberOfTimes)
      }
      else -> return
    }
  }

  /**
   * TVG accepts 0..15, one more value than gain and pulse width.
   */
  private fun sendTvgCommand(tvgInt: Int, numberOfTimes: Int) {
    when(tvgInt) {
      in 0..15 -> {
        val tvgCommand = "${COMMAND_TVG}${getTvgLetter(tvgInt)}"
        updateCommandBuffer(tvgCommand, 0, numberOfTimes)
      }
      else -> return
    }

  }

  /**
   * Converts the 0-based index to the sonar's 1-based channel, so 0 is sent as "$S1". Indexes
   * outside 0..4 are ignored.
   */
  private fun sendChannelCommand(channelIndex: Int, numberOfTimes: Int) {
    when(channelIndex) {
      in 0..4 -> {
        val channelCommand = "${COMMAND_CHANNEL_INDEX}${channelIndex + 1}"
        updateCommandBuffer(channelCommand, 0, numberOfTimes)
      }
      else -> return
    }

  }

  private fun sendRebootCommand(numberOfTimes: Int): String? {
    // Clears the queue before adding, so the reboot commands are the next ones sent.
    return updateCommandBuffer("${COMMAND_REBOOT}", 2, numberOfTimes)
  }

  private fun sendT1DelayCommand(t1DelayTime: Int, numberOfTimes: Int) {
    // values above 4 fall back to 0
    val command = "${COMMAND_DELAY}${if (t1DelayTime <= 4) t1DelayTime else 0}"
    updateCommandBuffer(command, 0, numberOfTimes)
  }

  /**
   * Each request only records a target on the monitor. streamingData compares it with the next
   * echoed value and queues commands until they match, so nothing is sent from here.
   */
  override fun requestNewPulseWidth(pulseWidthInt: Int) {
    monitorThread?.setRequestedPulseWidth(pulseWidthInt)
  }

  override fun requestNewFrequency(freqInt: Int) {
    monitorThread?.setRequestedFrequency(freqInt)
  }

  override fun requestNewRange(rangeInt: Int) {
    monitorThread?.setRequestedRange(rangeInt)
  }

  override fun requestNewGain(gainInt: Int) {
    monitorThread?.setRequestedGain(gainInt)
  }

  override fun requestNewTvg(tvgInt: Int){
    monitorThread?.setRequestedTvg(tvgInt)
  }

  override fun requestNewSonarChannel(channelInt: Int){
    monitorThread?.setRequestedChannel(channelInt)
  }

  override fun requestNewTransducerMode(modeInt: Int){
    monitorThread?.setRequestedMode(modeInt)
  }

  /**
   * Only used in manual (non-auto-ranging) streaming, where it is mapped to pulse width and gain
   * on each tick once those echoes match.
   */
  override fun updateNewPowerInt(powerInt: Int){
    sonarPowerInt = powerInt
  }

  /**
   * Read by streamStarting and by streamingData on their next ticks.
   */
  override fun triggerIsAutoRanging(enable: Boolean){
    isAutoRanging = enable
  }

  /**
   * Moves the monitor to STREAM_ENDING unless it is idle.
   */
  fun requestStreamEnd() {
    monitorThread?.stopStream()
  }

  /**
   * Only called by processSettingMode, after it has set the monitor idle.
   */
  private fun requestStreamStart() {
    monitorThread?.startStream()
  }

  /**
   * Ignored unless the monitor is idle, and leaves the requested channel unchanged. The overload
   * below also sets the channel.
   */
  fun requestStreamSetup(
    isHi: Boolean,
    mode: Int,
    range: Int,
    pulseWidth: Int,
    gain: Int,
    tvg: Int,
  ){
    monitorThread?.setupStream(
      isHi,
      mode,
      range,
      pulseWidth,
      gain,
      tvg
    )
  }

  fun requestStreamSetup(
    isHi: Boolean,
    mode: Int,
    range: Int,
    pulseWidth: Int,
    gain: Int,
    tvg: Int,
    channel: Int,
  ){
    monitorThread?.setupStream(
      isHi,
      mode,
      range,
      pulseWidth,
      gain,
      tvg,
      channel,
    )
  }

  /**
   * Resets the probe counters and marks each echoed probe value unknown (-1). It then asks for one
   * range, one pulse width and one gain command for the position. The -1 markers stop
   * streamAutoRangeStartupRange from judging until fetchSettingInfoFromBuffer copies in a fresh
   * echo. Example: position 3 asks for range 4, pulse width 6 and gain 15.
   */
  private fun setAutoRangingParametersForPosition(position: Int) {
    currentAutoRangingPositionSilenceCount = 0
    currentNumberOfAutoRangingReadings = 0
    readyForReadings = false

    autoRangingSonarRangeInt = -1
    autoRangingRangeInequalityCount = 0
    didSetAutoRangingRange = false
    requestedAutoRangingRange = getAutoRangingRangeForPosition(position)
    Timber.d("sendRangeCommand $requestedAutoRangingRange")
    sendRangeCommand(requestedAutoRangingRange, 1)

    autoRangingSonarPulseWidthInt = -1
    autoRangingPulseWidthInequalityCount = 0
    didSetAutoRangingPulseWidth = false
    requestedAutoRangingPulseWidth = getAutoRangingPulseWidthForPosition(position)
    sendPulseWidthCommand(requestedAutoRangingPulseWidth, 1)
    Timber.d("sendPulseWidthCommand $requestedAutoRangingPulseWidth")

    autoRangingSonarGainInt = -1
    autoRangingGainInequalityCount = 0
    didSetAutoRangingGain = false
    requestedAutoRangingGain = getAutoRangingGainForPosition(position)
    sendGainCommand(requestedAutoRangingGain, 1)
    Timber.d("sendGainCommand $requestedAutoRangingGain")
  }

  /**
   * Position 0, and any position outside 1..5, uses gain 2.
   */
  private fun getAutoRangingGainForPosition(position: Int): Int {
    return when (position) {
      1 -> 4
      2 -> 5
      3 -> 15
      4 -> 15
      5 -> 15
      else -> 2
    }
  }

  /**
   * Position 0, and any position outside 1..5, uses pulse width 5.
   */
  private fun getAutoRangingPulseWidthForPosition(position: Int): Int {
    return when (position) {
      1 -> 5
      2 -> 6
      3 -> 6
      4 -> 10
      5 -> 15
      else -> 5
    }
  }

  /**
   * Positions 0 to 2 probe range 0 and positions 3 to 5 probe range 4. Unlisted positions use
   * range 0.
   */
  private fun getAutoRangingRangeForPosition(position: Int): Int {
    return when (position) {
      1 -> 0
      2 -> 0
      3 -> 4
      4 -> 4
      5 -> 4
      6 -> 0
      7 -> 0
      8 -> 5
      else -> 0
    }
  }

  /**
   * Derives a power index from pulse width and gain by gain band. Gain below 4 gives gain - 2;
   * gain 4 gives pulseWidth - 3; gains 5..14 give gain - 1; gain 15 gives pulseWidth + 8; anything
   * else gives 0. Examples: pulse width 5 with gain 4 gives 2; pulse width 10 with gain 15 gives
   * 18.
   */
  private fun getPowerIndexForComponents(pulseWidth: Int, gain: Int): Int {
    return when {
      gain < 4 -> gain.minus(2)
      gain == 4 -> pulseWidth.minus(3)
      gain < 15 -> gain.minus(1)
      gain == 15 -> pulseWidth.plus(8)
      else -> 0
    }
  }

  /**
   * Written by sendRangeCommand and by the monitor. In streamingData any value other than
   * NO_CHANGE resets adjustmentCount, so the gain check waits after a range change.
   */
  private var rangeChanged = RangeState.NO_CHANGE

  /**
   * State machine ticked about every 100 ms. Each tick runs the handler for currentMonitorMode,
   * which may switch modes for the next tick. Modes also change from outside: the receiver's
   * setCurrentMonitorToStreamOn, plus startStream, setupStream and stopStream. UdpThread reads the
   * mode to decide how to parse packets.
   */
  inner class MonitorThread: Thread() {

    var currentMonitorMode = MonitorState.STREAM_IDLE
      private set
    private var monitorThreadRun: Boolean = true

    private var monitorThreadPaused = false

    /**
     * Counted in ticks, so 80 is roughly 8 s and 6 is roughly 0.6 s.
     */
    private var startSilenceCount = 0
    private var modeSilenceCount = 0
    private var frequencySilenceCount = 0
    private var endSilenceCount = 0

    /**
     * Ticks in which the echoed value differed from the request, reset once they agree. Passing a
     * threshold only logs or posts a failure; the command is still resent every tick.
     */
    private var channelInequalityCount = 0
    private var rangeInequalityCount = 0
    private var pulseWidthInequalityCount = 0
    private var gainInequalityCount = 0
    private var tvgInequalityCount = 0
    private var frequencyInequalityCount = 0
    private var modeInequalityCount = 0

    private var currentEndPingTimestamp: Long = 0

    /**
     * Targets that streamingData drives the sonar toward. setupStream, the request* setters,
     * auto-ranging and the power adjustments overwrite them.
     */
    private var requestedGain = 5
    private var requestedRange = 1
    private var requestedPulseWidth = 2
    private var requestedChannel = 0

    private var requestedTvg = 0
    internal var requestedMode = 0

    private var requestedFrequency: Int = 0
    internal var requestedFrequencyIsHi: Boolean = false

    private var currentEndTimestamp:Long = 0
    private var requestedEndTimestamp:Long = 0
    private var zeroDepthCounter: Int = 0

    private var currentCtxTimestamp: Long = 0
    private var lastStreamSilencePingTimestamp: Long = 0
    private var isLatestFirmwareVersion: Boolean = false

    private var adjustmentCount: Int = -1 // -1 or 5 triggers a gain check, otherwise it counts up
    /**
     * Range-change debounce: expectedRangeToGo is the candidate range, and rangeChangeCounter
     * counts how often it has been proposed. lastRangeChangedUp remembers the direction of the
     * last accepted change.
     */
    private var rangeChangeCounter = 1
    private var expectedRangeToGo: Int = 0
    private var lastRangeChangedUp = false


    override fun run() {
      Looper.prepare()
      while (monitorThreadRun) {
        synchronized(monitorLock) {
          while (monitorThreadPaused) {
            try {
              Timber.d("MonitorThread PAUSED")
              monitorLock.wait()
            } catch (e: InterruptedException) {
              e.printStackTrace()
            }
          }
        }
        Timber.d("MonitorThread $currentMonitorMode")
        // STREAM_IDLE only sleeps. setupStream, startStream or a full-size ping move it on.
        when(currentMonitorMode){
          MonitorState.STREAM_IDLE -> {
          }
          MonitorState.STREAM_STARTING -> {
            streamStarting()
          }
          MonitorState.STREAM_ON -> {
            streamingData()
          }
          MonitorState.STREAM_AUTORANGING_STARTING -> {
            streamStartingWithAutoRange()
          }
          MonitorState.STREAM_ENDING -> {
            streamEnding()
          }
          MonitorState.SETTING_MODE -> {
            processSettingMode()
          }
          MonitorState.SETTING_FREQUENCY -> {
            // 1. Listen for Freq
            // 2. resend Freq till response
            processSettingFrequency()
          }
          MonitorState.STREAM_AUTORANGING_LOOP_THROUGH_STARTUP_RANGE -> {
            streamAutoRangeStartupRange()
          }
          MonitorState.STREAM_AUTORANGING_CHECK_CURRENT_POSITION -> {
            streamAutoRangeCurrentPosition()
          }
          MonitorState.STREAM_REBOOT -> {
            processReboot()
          }
          else -> {}
        }
        try {
          sleep(100)
        } catch (e: InterruptedException) {
          e.printStackTrace()
        }
      }
    }

    /**
     * Queues the end command on every tick, clearing anything else queued. It goes idle after six
     * ticks with no new ping, or once 2 s have passed since stopStream, whichever comes first. If
     * pings stop at once, the count reaches 6 after roughly 0.7 s.
     */
    private fun streamEnding() {
      Timber.d("STREAM_ENDING Start")
      if (endSilenceCount >= 6) {
        Timber.d("STREAM_ENDING CONFIRMED")
        Timber.d("STREAM_IDLE")
        currentMonitorMode = MonitorState.STREAM_IDLE
      } else {
        // A changed timestamp means a ping arrived since the last tick, so the silence count
        // starts over.
        if (lastPingTimestamp == currentEndPingTimestamp) {
          endSilenceCount++
        } else {
          currentEndPingTimestamp = lastPingTimestamp
          endSilenceCount = 0
        }
        Timber.d("endSilenceCount $endSilenceCount")
        Timber.d("sent \$ETX")
        sendEtxCommand(1)
        currentEndTimestamp = DateTimeUtils.getCurrentTimestamp()
        if (currentEndTimestamp - requestedEndTimestamp > 2000) {
          Timber.d("2 seconds of \$ETX IGNORED")
          currentMonitorMode = MonitorState.STREAM_IDLE
          Timber.d("STREAM_IDLE")
        }
      }
    }

    /**
     * Judges a probe position after its readings. A positive latest depth picks the range from
     * that depth and adopts the probe's pulse width and gain. At position 5 it adopts the probe's
     * settings as they are. Otherwise it advances one position and probes again. Both finishing
     * branches switch to STREAM_ON, where streamingData drives the sonar to the adopted values.
     */
    private fun streamAutoRangeCurrentPosition() {
      Timber.d("STREAM_AUTORANGING_CHECK_CURRENT_POSITION $currentAutoRangingPosition")
      Timber.d("currentAutoRangingDepth ${updateCurrentDepthArray(0.0F, 1)}")
      if (updateCurrentDepthArray(0.0F, 1) > 0.0F) {
        Timber.d("VALID DEPTH ON POSITION $currentAutoRangingPosition")
        // set Range, PW, and Gain for the reading
        setRangeAfterInitialization(updateCurrentDepthArray(value = 0.0f, arrayAction = 1))
        requestedRange = requestedAutoRangingRange
        requestedPulseWidth = requestedAutoRangingPulseWidth
        requestedGain = requestedAutoRangingGain
        currentMonitorMode = MonitorState.STREAM_ON
      } else if (currentAutoRangingPosition == 5) {
        // ended up on Max range
        Timber.d("ENDED UP ON MAX RANGE")
        // set Range, PW, and Gain for the reading
        requestedRange = requestedAutoRangingRange
        requestedPulseWidth = requestedAutoRangingPulseWidth
        requestedGain = requestedAutoRangingGain
        currentMonitorMode = MonitorState.STREAM_ON
      } else {
        // check next autoRangingPosition
        currentAutoRangingPosition++
        setAutoRangingParametersForPosition(currentAutoRangingPosition)
        currentMonitorMode = MonitorState.STREAM_AUTORANGING_LOOP_THROUGH_STARTUP_RANGE
      }
    }

    /**
     * Runs once per tick for the current probe position. For range, pulse width and gain in turn:
     * a differing echo re-queues the command and counts, and more than 50 mismatches switch to
     * STREAM_IDLE and post a failure. A matching echo marks the setting as set. A -1 echo, meaning
     * none yet, changes nothing.
     */
    private fun streamAutoRangeStartupRange() {
      Timber.d("STREAM_AUTORANGING_LOOP_THROUGH_STARTUP_RANGE")
      if (autoRangingSonarRangeInt != -1 && autoRangingSonarRangeInt != requestedAutoRangingRange) {
        didSetAutoRangingRange = false
        autoRangingRangeInequalityCount++
        sendRangeCommand(requestedAutoRangingRange, 1)
        Timber.d("sendRangeCommand $requestedAutoRangingRange")
        if (autoRangingRangeInequalityCount > 50) {
          Timber.d("Range Setting Ingored $requestedAutoRangingRange")
          Timber.d("AUTORANGING RANGE SET FAIL POS: $currentAutoRangingPosition")
          currentMonitorMode = MonitorState.STREAM_IDLE
          Timber.d("STREAM_IDLE")
          messageHandler?.obtainMessage(
            SocketState.FAILED.code,
            "AUTORANGING RANGE SET FAIL POS: $currentAutoRangingPosition"
          )
            ?.sendToTarget()
        }
      } else if (autoRangingSonarRangeInt != -1) {
        autoRangingRangeInequalityCount = 0
        didSetAutoRangingRange = true
      }
      if (autoRangingSonarPulseWidthInt != -1 && autoRangingSonarPulseWidthInt != requestedAutoRangingPulseWidth) {
        didSetAutoRangingPulseWidth = false
        autoRangingPulseWidthInequalityCount++
        sendPulseWidthCommand(requestedAutoRangingPulseWidth, 1)
        if (autoRangingPulseWidthInequalityCount > 50) {
          Timber.d("PW Setting Ingored $requestedAutoRangingPulseWidth")
          Timber.d("AUTORANGING PW SET FAIL POS: $currentAutoRangingPosition")
          currentMonitorMode = MonitorState.STREAM_IDLE
          Timber.d("STREAM_IDLE")
          messageHandler?.obtainMessage(
            SocketState.FUNCTION_FAILED.code,
            "AUTORANGING PW SET FAIL POS: $currentAutoRangingPosition"
          )
            ?.sendToTarget()
        }
      } else if (autoRangingSonarPulseWidthInt != -1) {
        autoRangingPulseWidthInequalityCount = 0
        didSetAutoRangingPulseWidth = true
      }
      if (autoRangingSonarGainInt != -1 && autoRangingSonarGainInt != requestedAutoRangingGain) {
        didSetAutoRangingGain = false
        autoRangingGainInequalityCount++
        sendGainCommand(requestedAutoRangingGain, 1)
        if (autoRangingGainInequalityCount > 50) {
          Timber.d("GAIN Setting Ingored $requestedAutoRangingGain")
          Timber.d("AUTORANGING GAIN SET FAIL POS: $currentAutoRangingPosition")
          currentMonitorMode = MonitorState.STREAM_IDLE
          Timber.d("STREAM_IDLE")
          messageHandler?.obtainMessage(
            SocketState.FUNCTION_FAILED.code,
            "AUTORANGING GAIN SET FAIL POS: $currentAutoRangingPosition"
          )
            ?.sendToTarget()
        }
      } else if (autoRangingSonarGainInt != -1) {
        autoRangingGainInequalityCount = 0
        didSetAutoRangingGain = true
      }

      // Recomputed every tick because a later mismatching echo clears that setting's flag. Once
      // all three hold, new pings are counted by timestamp, and after more than five the position
      // is judged.
      readyForReadings = didSetAutoRangingRange && didSetAutoRangingPulseWidth && didSetAutoRangingGain
      if (readyForReadings) {
        if (currentNumberOfAutoRangingReadings > NUMBER_OF_AUTORANGING_READINGS) {
          currentMonitorMode = MonitorState.STREAM_AUTORANGING_CHECK_CURRENT_POSITION
        } else {
          if (currentAutoRangingPingTimestamp != autoRangingLastPingTimestamp) {
            currentNumberOfAutoRangingReadings++
            currentAutoRangingPingTimestamp = autoRangingLastPingTimestamp
          } else {
            currentAutoRangingPositionSilenceCount++
          }
        }
        // Long silence at a position is only logged; the state does not change.
        if (currentAutoRangingPositionSilenceCount > 50) {
          Timber.d("AUTORANGING POSITION UDP SILENCE: $currentAutoRangingPosition")
        }
      }
    }

    private fun streamStartingWithAutoRange() {
      Timber.d("STREAM_AUTORANGING_STARTING")
      initializeRangeFinder()
    }

    /**
     * Waits for the first ping after startStream zeroed lastPingTimestamp. If 80 ticks pass
     * without one, roughly 8 s, the start fails. With a ping it goes to auto-ranging or straight
     * to STREAM_ON. The receiver does not promote this state, so the monitor makes the switch.
     */
    private fun streamStarting() {
      if (startSilenceCount >= 80) {
        Timber.d("startSilenceCount $startSilenceCount")
        Timber.d("STREAM_IDLE")
        currentMonitorMode = MonitorState.STREAM_IDLE
        messageHandler?.obtainMessage(SocketState.FAILED.code, "START STREAM FAILED")?.sendToTarget()
      } else {
        if (lastPingTimestamp > 0) {
          if (isAutoRanging) {
            currentMonitorMode = MonitorState.STREAM_AUTORANGING_STARTING
            messageHandler?.obtainMessage(MonitorState.STREAM_AUTORANGING_STARTING.code)?.sendToTarget()
          } else {
            Timber.d("STREAM_ON")
            currentMonitorMode = MonitorState.STREAM_ON
          }
        } else {
          startSilenceCount++
        }
      }
    }

    /**
     * While waiting out a sonar reboot, it queues five CTX commands at most once per second. It
     * reports STUCK at most every 2 s while pings have been missing for over 2 s. It gives up to
     * STREAM_IDLE with SILENT 60 s after the reboot was detected. A full-size ping in this state
     * returns the monitor to STREAM_ON through setCurrentMonitorToStreamOn.
     */
    private fun processReboot() {
      val currentTimestamp = DateTimeUtils.getCurrentTimestamp()
      if (currentTimestamp - currentCtxTimestamp > 1000) {
        Timber.d("CTX BURST")
        sendCtxCommand(5)
        currentCtxTimestamp = currentTimestamp
      }
      if (lastPingTimestamp > 0 &&
        currentTimestamp - lastPingTimestamp > 2000 &&
        currentTimestamp  - lastStreamSilencePingTimestamp > 2000) {
        lastStreamSilencePingTimestamp = currentTimestamp
        Timber.d("UDP STUCK")
        kernelCallback?.playPingSound()
        messageHandler?.obtainMessage(SocketState.STUCK.code)?.sendToTarget()
      }
      if (afterRebootTimestamp > 0) {
        if (currentTimestamp - afterRebootTimestamp > 60000) {
          currentMonitorMode = MonitorState.STREAM_IDLE
          Timber.d("60 SECONDS OF UDP SILENCE")
          Timber.d("STREAM_IDLE")
          messageHandler?.obtainMessage(SocketState.SILENT.code)?.sendToTarget()
        }
      }
    }

    /**
     * The STREAM_ON tick. It checks for an impending reboot, then compares the echoed frequency,
     * mode, channel, range, pulse width, gain and TVG with their requests, queuing one correcting
     * command for each that differs. Once the channel and range are confirmed, it runs
     * auto-ranging or applies the manual power index. It ends with the periodic CTX burst and the
     * stuck and silence checks.
     */
    private fun streamingData() {

      val currentTimestamp = DateTimeUtils.getCurrentTimestamp()
      // Posted on every tick while the sonar reports 20 seconds left.
      if (sonarSecondsBeforeReboot == 20) {
        messageHandler?.obtainMessage(SocketState.SONAR_REBOOT_TIMESTAMP.code, "20")?.sendToTarget()
      }
      // check if the echosounder is about to reboot after too long without a ping
      if (currentTimestamp - lastPingTimestamp > (sonarSecondsBeforeReboot * 1000)) {
        // Reached when the gap since the last ping exceeds the sonar's countdown; with 30
        // reported, more than 30000 ms switches the mode to STREAM_REBOOT. The rest of this tick
        // still runs, and the next tick runs processReboot.
        Timber.d("SONAR_WILL_REBOOT")
        afterRebootTimestamp = currentTimestamp
        currentMonitorMode = MonitorState.STREAM_REBOOT
        messageHandler?.obtainMessage(SocketState.SONAR_REBOOT_TIMESTAMP.code, "60")?.sendToTarget()
      } else {
        // Returns early because initializeRangeFinder has already moved the monitor into the probe
        // loop.
        if (mustReintializeAutoRanging) {
          initializeRangeFinder()
          mustReintializeAutoRanging = false
          Timber.d("REINITIALIZING RANGE FINDER")
          return
        }
      }
      Timber.d("STREAM_ON")
      // Both sides use the shifted frequency value, so requesting high (1) matches a "#U2" reply.
      if (sonarFrequencyInt != -1 && sonarFrequencyInt != requestedFrequency) {
        frequencyInequalityCount++
        Timber.d("SET FREQ $requestedFrequency")
        sendEcholessFrequencyCommand(requestedFrequency, 1)
        if (frequencyInequalityCount > 10) {
          Timber.d("FREQ SETTING IGNORED")
        }
      } else {
        frequencyInequalityCount = 0
      }

      if (sonarModeInt != -1 && sonarModeInt != requestedMode) {
        modeInequalityCount++
        Timber.d("SET MODE $requestedMode")
        sendEcholessModeCommand(requestedMode, 1)

        if (modeInequalityCount > 10) {
          Timber.d("MODE SETTING IGNORED")
        }
      } else {
        modeInequalityCount = 0
      }

      // Set true when the channel is confirmed. In mode 1 that means the echoed channel matches
      // the request; in other modes, that the last parsed channel is 0. The auto-range and power
      // block below runs only then.
      var channelNeedsAdjustment = false
      if (sonarModeInt == 1) {
        if (sonarChannelInt != -1 && sonarChannelInt != requestedChannel) {
          channelInequalityCount++
          Timber.d("SET CHANNEL $requestedChannel")
          sendChannelCommand(requestedChannel, 1)
          if (channelInequalityCount > 60) {
            Timber.d("CHANNEL SETTING IGNORED")
            messageHandler?.obtainMessage(SocketState.FAILED.code, "CHANNEL FAILED")?.sendToTarget()
          }
        } else {
          channelInequalityCount = 0
          channelNeedsAdjustment = true
          // Reported on every tick in which the channel matches.
          deviceStateUpdater?.updatePreviousTransducerIndex(sonarChannelInt)
        }
      } else if (sonarChannelInt == 0) {
        channelNeedsAdjustment = true
      }

      // True when the echoed range matches the request, or is still -1. Range and power
      // adjustments only run then.
      var rangeNeedsAdjustment = false
      if (sonarRangeInt != -1 && sonarRangeInt != requestedRange) {
        rangeInequalityCount++
        Timber.d("SET RANGE $requestedRange")
        sendRangeCommand(requestedRange, 1)
        if (rangeInequalityCount > 60) {
          Timber.d("RANGE SETTING IGNORED")
        }
      } else {
        rangeNeedsAdjustment = true
        rangeInequalityCount = 0
      }

      if (sonarPulseWidthInt != -1 && sonarPulseWidthInt != requestedPulseWidth) {
        pulseWidthInequalityCount++
        Timber.d("SET PW $requestedPulseWidth")
        sendPulseWidthCommand(requestedPulseWidth, 1)

        if (pulseWidthInequalityCount > 10) {
          Timber.d("PW SETTING IGNORED")
        }
      } else {
        pulseWidthInequalityCount = 0
      }
      if (sonarGainInt != -1 && sonarGainInt != requestedGain) {
        gainInequalityCount++
        Timber.d("SET GAIN $requestedGain")
        sendGainCommand(requestedGain, 1)

        if (gainInequalityCount > 10) {
          Timber.d("GAIN SETTING IGNORED")
        }
      } else {
        gainInequalityCount = 0
      }
      if (sonarTvgInt != -1 && sonarTvgInt != requestedTvg) {
        tvgInequalityCount++
        Timber.d("SET TVG $requestedTvg")
        sendTvgCommand(requestedTvg, 1)

        if (tvgInequalityCount > 10) {
          Timber.d("TVG SETTING IGNORED")
        }
      } else {
        tvgInequalityCount = 0
      }

      ///////////////////////////////////////////////////////////////////////////////////////////
      // StartAutoRange
      ///////////////////////////////////////////////////////////////////////////////////////////
      // Determine if autoRange settings need adjusting or not
      if (channelNeedsAdjustment) { // dont send adjust commands if channel is wrong
        // Uses the latest depth, or the mean of recent positive depths when the latest is 0.
        val autoRangingDepth = updateCurrentDepthArray(0.0F, 2)
        Timber.d("Average Depth: $autoRangingDepth")
        if (rangeNeedsAdjustment) { // dont adjust if the range setting doesnt match
          if (isAutoRanging) {
            // checkDepthForRangeAdjustment may change requestedRange. If it did, power checks wait
            // until the sonar echoes the new range.
            checkDepthForRangeAdjustment(autoRangingDepth, sonarRangeInt)
            if (sonarRangeInt != requestedRange) {
              rangeChanged = RangeState.RANGE_CHANGED
            } else {
              // The first settled tick after a range change resets adjustmentCount to 0, and it
              // counts up to 5 before the next gain check. The initial -1 allows an immediate
              // check. A check that changes nothing leaves the count at 5, so the check repeats
              // every tick.
              if (rangeChanged != RangeState.NO_CHANGE) {
                adjustmentCount = 0
              }
              if (sonarPulseWidthInt == requestedPulseWidth && sonarGainInt == requestedGain) {
                rangeChanged = RangeState.NO_CHANGE
                val bottomWindowSize = updateWindowSizeArray(0, 1)
                val bottomIntensity = updateMaxIntensityArray(0, 1)
                if (adjustmentCount == 5 || adjustmentCount == -1) {
                  checkForGainAdjustment(sonarRangeInt, bottomWindowSize, bottomIntensity)
                } else {
                  adjustmentCount++
                }
              }
            }
          } else {
            // Manual mode: pulse width and gain follow the user's power index, once the previous
            // values have been echoed.
            if (sonarPulseWidthInt == requestedPulseWidth && sonarGainInt == requestedGain) {
              checkForPulseWidthGainAdjustmentForIceFishing(sonarPowerInt)
            }
          }
        }
      }

      // Repeats a five-command CTX burst every 5 s while streaming.
      if (currentTimestamp - currentCtxTimestamp > 5000) {
        Timber.d("CTX BURST")
        sendCtxCommand(5)
        currentCtxTimestamp = currentTimestamp
      }
      // report a stuck stream if no ping arrived within 2 seconds
      if (lastPingTimestamp > 0 &&
        currentTimestamp - lastPingTimestamp > 2000 &&
        currentTimestamp  - lastStreamSilencePingTimestamp > 2000) {
        lastStreamSilencePingTimestamp = currentTimestamp
        Timber.d("UDP STUCK")
        kernelCallback?.playPingSound()
        messageHandler?.obtainMessage(SocketState.STUCK.code)?.sendToTarget()
      }
      // go to STREAM_IDLE if the stream goes completely silent (4 minutes)
      if (lastPingTimestamp > 0) {
        if (currentTimestamp - lastPingTimestamp > 240000) {
          currentMonitorMode = MonitorState.STREAM_IDLE
          Timber.d("240 SECONDS OF UDP SILENCE")
          Timber.d("STREAM_IDLE")
          messageHandler?.obtainMessage(SocketState.SILENT.code)?.sendToTarget()
        }
      }
    }

    /**
     * Resends the frequency command each tick until a "#U" reply sets sonarFrequencyInt, then
     * starts mode setup. More than 80 unanswered ticks fail to STREAM_IDLE.
     */
    private fun processSettingFrequency() {
      if (frequencySilenceCount > 80) {
        Timber.d("frequencySilenceCount $frequencySilenceCount")
        Timber.d("FREQ_FAIL")
        Timber.d("STREAM_IDLE")
        currentMonitorMode = MonitorState.STREAM_IDLE
        messageHandler?.obtainMessage(SocketState.FAILED.code, "FREQ FAILED")?.sendToTarget()
      } else if (sonarFrequencyInt == -1) {
        sendFrequencyCommand(requestedFrequencyIsHi, 1)
        frequencySilenceCount++
      } else {
        // Go to Mode
        setupMode()
      }
    }

    /**
     * Resends the mode command each tick until a "#V" reply sets sonarModeInt. More than 80
     * unanswered ticks fail to STREAM_IDLE.
     */
    private fun processSettingMode() {
      if (modeSilenceCount > 80) {
        Timber.d("modeSilenceCount $modeSilenceCount")
        Timber.d("MODE_FAIL")
        Timber.d("STREAM_IDLE")
        currentMonitorMode = MonitorState.STREAM_IDLE
        messageHandler?.obtainMessage(SocketState.FAILED.code, "MODE FAILED")?.sendToTarget()
      } else if (sonarModeInt == -1) {
        sendModeCommand(requestedMode, 1)
        modeSilenceCount++
      } else {
        // Go to Stream
        Timber.d("STREAM_IDLE")
        // Set idle first because startStream only acts from STREAM_IDLE.
        currentMonitorMode = MonitorState.STREAM_IDLE
        requestStreamStart()
      }
    }

    /**
     * Called by the receiver for each full-size ping outside STREAM_ENDING. Only IDLE and REBOOT
     * are promoted, so a sonar that pings again after a reboot, or one already streaming when the
     * app connects, is picked up without startStream.
     */
    fun setCurrentMonitorToStreamOn() {
      synchronized(monitorLock) {
        if (currentMonitorMode == MonitorState.STREAM_IDLE || currentMonitorMode == MonitorState.STREAM_REBOOT) {
          currentMonitorMode = MonitorState.STREAM_ON
        }
      }
    }

    /**
     * Marks the frequency unknown and enters SETTING_FREQUENCY before sending, so the receiver
     * already parses 5-byte replies. The first command is queued 100 ms later on an IO scheduler
     * thread, and processSettingFrequency resends it on each tick until answered.
     */
    private fun setupFrequency() {
      frequencySilenceCount = 0
      sonarFrequencyInt = -1
      Timber.d("SETUP_FREQ $requestedFrequencyIsHi")
      currentMonitorMode = MonitorState.SETTING_FREQUENCY
      Single.just(Unit).delay(100, TimeUnit.MILLISECONDS).subscribeOn(
        Schedulers.io()).doOnSuccess { sendFrequencyCommand(requestedFrequencyIsHi, 1) }.subscribe()
    }

    /**
     * Same pattern as setupFrequency for the mode, entered from processSettingFrequency once the
     * frequency is known.
     */
    private fun setupMode() {
      modeSilenceCount = 0
      sonarModeInt = -1
      Timber.d("SETUP_MODE $requestedMode")
      currentMonitorMode = MonitorState.SETTING_MODE
      Single.just(Unit).delay(100, TimeUnit.MILLISECONDS).subscribeOn(
        Schedulers.io()).doOnSuccess { sendModeCommand(requestedMode, 1) }.subscribe()
    }

    /**
     * Acts only from idle. It marks the echoed settings unknown and zeroes lastPingTimestamp, so
     * streamStarting waits for a fresh ping. It asks for the requested pulse width and range five
     * times each, queues a five-fold CTX burst and enters STREAM_STARTING. From any other mode it
     * posts a failure.
     */
    fun startStream() {
      if (currentMonitorMode == MonitorState.STREAM_IDLE) {
        // Go to STREAM_STARTING
        Timber.d("STREAM_STARTING")
        startSilenceCount = 0
        sonarRangeInt = -1
        sonarPulseWidthInt = -1
        sonarGainInt = -1
        sonarChannelInt = -1
        sonarTvgInt = -1
        // Starting the clock here makes streamingData's periodic burst wait 5 s after this one.
        currentCtxTimestamp = DateTimeUtils.getCurrentTimestamp()
        Timber.d("CTX BURST")
        sendPulseWidthCommand(requestedPulseWidth, 5)
        sendRangeCommand(requestedRange, 5)
        lastPingTimestamp = 0
        sendCtxCommand(5)
        currentMonitorMode = MonitorState.STREAM_STARTING
      } else {
        Timber.d("TRIED TO START STREAM WHEN IT WASNT IDLE - MUST SET SWITCH BACK TO OFF")
        messageHandler?.obtainMessage(SocketState.FAILED.code, "STREAM NOT IDLE @ startStream")
          ?.sendToTarget()
      }
    }

    /**
     * From idle it records every requested setting and sets requestedFrequency to 1 for high, 0
     * for low. When no channel is given it keeps the current one. It then starts the frequency,
     * mode and start chain. From STREAM_ENDING it posts FUNCTION_FAILED; in any other mode it does
     * nothing.
     */
    fun setupStream(
      isHi:Boolean,
      mode: Int,
      range: Int,
      pulseWidth: Int,
      gain: Int,
      tvg: Int,
      channel: Int? = null,
    ) {
      if (currentMonitorMode == MonitorState.STREAM_IDLE) {
        Timber.d("STREAM_SETUP")
        requestedFrequencyIsHi = isHi
        requestedMode = mode
        requestedRange = range
        requestedPulseWidth = pulseWidth
        requestedGain = gain
        requestedTvg = tvg
        requestedFrequency = if (isHi) 1 else 0
        if (channel != null){
          requestedChannel = channel
        }
        setupFrequency()
      } else if (currentMonitorMode == MonitorState.STREAM_ENDING) {
        Timber.d("STREAM_ENDING, CAN NOT START")
        Timber.d("SHOULD SET SWITCH BACK TO OFF")
        messageHandler?.obtainMessage(SocketState.FUNCTION_FAILED.code, "STREAM_ENDING @ setupStream")?.sendToTarget()
      }
    }

    /**
     * Does nothing when idle. Otherwise it switches to STREAM_ENDING under the lock and restarts
     * the silence count and the 2 s deadline that streamEnding measures.
     */
    fun stopStream() {
      if (currentMonitorMode == MonitorState.STREAM_IDLE) {
        return
      }
      // Go to STREAM_ENDING
      Timber.d("STREAM_ENDING")
      synchronized(monitorLock) { currentMonitorMode = MonitorState.STREAM_ENDING }
      endSilenceCount = 0
      requestedEndTimestamp = DateTimeUtils.getCurrentTimestamp()
    }

    fun onPause() {
      synchronized(monitorLock) {
        monitorThreadPaused = true
      }
    }

    fun onResume() {
      synchronized(monitorLock) {
        monitorThreadPaused = false
        monitorLock.notifyAll()
        Timber.d("MonitorThread RESUMED")
      }
    }

    /**
     * Only clears the loop flag; the thread ends after its current tick and sleep.
     */
    fun cancel() {
      monitorThreadRun = false
    }

    fun setRequestedMode(modeInt: Int) {
      requestedMode = modeInt
    }

    fun setRequestedChannel(channelInt: Int) {
      requestedChannel = channelInt
    }

    fun setRequestedFrequency(freqInt: Int) {
      requestedFrequency = freqInt
    }

    fun setRequestedRange(rangeInt: Int) {
      requestedRange = rangeInt
    }

    fun setRequestedPulseWidth(pulseWidthInt: Int) {
      requestedPulseWidth = pulseWidthInt
    }

    fun setRequestedGain(gainInt: Int) {
      requestedGain = gainInt
    }

    fun setRequestedTvg(tvgInt: Int) {
      requestedTvg = tvgInt
    }

    /**
     * Starts the startup probe at position 0 and tells the UI auto-ranging is running.
     * streamAutoRangeStartupRange takes over on the next tick.
     */
    private fun initializeRangeFinder(){
      Timber.d("FH: initializeRangeFinder")
      deviceStateUpdater?.updateIsAutoRangeRunning(true)
      currentAutoRangingPosition = 0
      messageHandler?.obtainMessage(SocketState.START_INIT_AUTORANGING.code)?.sendToTarget()
      setAutoRangingParametersForPosition(currentAutoRangingPosition)
      currentMonitorMode = MonitorState.STREAM_AUTORANGING_LOOP_THROUGH_STARTUP_RANGE
    }

    /**
     * Maps the manual power index to pulse width and gain. Indexes outside 0..24 leave the
     * requests unchanged.
     */
    private fun checkForPulseWidthGainAdjustmentForIceFishing(powerPosition: Int) {
      if (powerPosition >= 0 && powerPosition < 25) {
        requestedPulseWidth = getPulseWidthForPower(powerPosition)

        requestedGain = getGainForPower(powerPosition)
      }
    }

    /**
     * Proposes a neighbouring range from the averaged depth. The thresholds overlap so a depth
     * near a boundary does not flip back and forth: range 0 steps up above 8.5 m, but range 1 only
     * steps back below 7.5 m. A target must be proposed ten times, with no other target proposed
     * in between, before requestedRange changes. Example: at range 1, ten readings of 20 m request
     * range 2.
     */
    private fun checkDepthForRangeAdjustment(
      depth: Float,
      rangeInt: Int,
    ) {
      var newRange = when(rangeInt) {
        0 -> {
          if (depth > 8.5F) {
            1
          } else {
            0
          }
        }
        1 -> {
          if (depth > 18.0) {
            2
          } else if (depth < 7.5F) {
            0
          } else {
            1
          }
        }
        2 -> {
          if (depth > 28.0) {
            3
          } else if (depth < 17.0F) {
            1
          } else {
            2
          }
        }
        3 -> {
          if (depth > 38.0F) {
            4
          } else if (depth < 26.0F) {
            2
          } else {
            3
          }
        }
        4 -> {
          if (depth < 37.0F) {
            3
          } else {
            4
          }
        }
        else -> {
          rangeInt
        }
      }

      // handle 0m depth by stepping one range up
      if (depth == 0.0F) {
        // A 0 m depth forces a step up, capped at 4. At range 4 it is counted instead, and 30 such
        // readings request a full auto-ranging restart.
        newRange = min(rangeInt + 1, 4)
        if (rangeInt == 4) {
          zeroDepthCounter++
        }
      }
      // The zero-depth count is not reset by non-zero readings; only an accepted range change or
      // reaching 30 clears it.
      if (zeroDepthCounter >= 30) {
        zeroDepthCounter = 0
        mustReintializeAutoRanging = true
      }
      if (newRange != rangeInt) {
        if (expectedRangeToGo != newRange) {
          expectedRangeToGo = newRange
          rangeChangeCounter = 1
        } else {
          rangeChangeCounter++
        }

        // The counter returns to 1 after acting, so another change needs a fresh run of proposals.
        if (rangeChangeCounter == 10) {
          rangeChangeCounter = 1
          zeroDepthCounter = 0
          if (newRange > rangeInt) {
            rangeChanged = RangeState.RANGE_UP
            lastRangeChangedUp = true
          } else {
            rangeChanged = RangeState.RANGE_DOWN
            val currentTimestamp = DateTimeUtils.getCurrentTimestamp()
            // A step down is turned back into a step up when, after an upward change, the target
            // range last recorded exactly 0 m less than 2 s ago. This avoids dropping back into a
            // range that just produced a 0 m reading.
            if (sonarDepthHistoryArray[newRange] == 0.0F) {
              if (lastRangeChangedUp) {
                if (sonarDepthHistoryTimingArray[newRange] != -1L) {
                  if (currentTimestamp - sonarDepthHistoryTimingArray[newRange] < 2000.0) {
                    expectedRangeToGo = min(rangeInt + 1, 4)
                    rangeChanged = RangeState.RANGE_UP
                  }
                }
              }
            }
            when(rangeChanged) {
              RangeState.RANGE_UP -> {
                lastRangeChangedUp = true
              }
              RangeState.RANGE_DOWN -> {
                lastRangeChangedUp = false
              }
              else -> {

              }
            }
          }
          // The range finally requested may differ from newRange when the step down above was
          // reversed.
          requestedRange = expectedRangeToGo
        }
      }
    }

    /**
     * Tunes power from the bottom echo. Each range has an acceptable band for the bottom window
     * size, 60..140 at range 0 and 15..40 at range 4. A window below the band raises power by one
     * and above it lowers power by one; inside the band, an averaged intensity under 240 still
     * raises it. Example: range 2, window 20, power 6 gives power 7.
     */
    private fun checkForGainAdjustment(range: Int, windowsize : Int, intensity: Int) {
      val sonarDepthPercentAcceptableWindowList = when(range){
        0 -> {
          (60..140)
        }
        1 -> {
          (40..70)
        }
        2 -> {
          (25..60)
        }
        3 -> {
          (20..50)
        }
        4 -> {
          (15..40)
        }
        5 -> {
          (30..60)
        }
        else -> {
          (60..140)
        }
      }

      // windowSize holds the band's lower bound and is compared with the measured windowsize
      // parameter.
      val windowSize = sonarDepthPercentAcceptableWindowList.first
      val windowMax = sonarDepthPercentAcceptableWindowList.last

      var windowSizeAdjustment = if (windowsize < windowSize) {
        1
      } else if (windowsize > windowMax) {
        -1
      } else {
        0
      }

      if (intensity < 240 && windowSizeAdjustment == 0) {
        windowSizeAdjustment++
      }
      when (windowSizeAdjustment) {
        0 -> {
          // Do nothing
        }
        else -> {
          val offsetPowerIndex = getPowerIndexForComponents(requestedPulseWidth, requestedGain)
          val newPowerIndex = offsetPowerIndex + windowSizeAdjustment
          // Only indexes 0..24 are turned back into pulse width and gain. Either way,
          // adjustmentCount restarts so the next check waits.
          if (newPowerIndex >= 0 && newPowerIndex < 25) {
            requestedPulseWidth = getPulseWidthForPower(newPowerIndex)
            requestedGain = getGainForPower(newPowerIndex)
          }
          deviceStateUpdater?.updatePowerSetting(newPowerIndex)
          adjustmentCount = 0
        }
      }
    }

    /**
     * Picks the range from depth: below 7.5 m gives 0, below 17 gives 1, below 27 gives 2, below
     * 37 gives 3, else 4; so 12 m gives 1. The caller then copies requestedAutoRangingRange into
     * requestedRange.
     */
    private fun setRangeAfterInitialization(depth: Float) {
      val autoRangeIndex = when {
        depth < 7.5F -> {
          0
        }
        depth < 17F -> {
          1
        }
        depth < 27F -> {
          2
        }
        depth < 37F -> {
          3
        }
        else -> {
          4
        }
      }
      requestedAutoRangingRange = autoRangeIndex
    }

  }

  /**
   * Drains the queue one command per pass. It polls the head, sends it with a carriage return from
   * a new socket on any free local port, closes that socket, then sleeps 50 ms, so about 20
   * commands go out per second at most. A failed send is logged and the command is not queued
   * again.
   */
  inner class SendThread() : Thread() {
    private var sendThreadRun = true
    private var sendThreadPaused = false

    override fun run() {
      while (sendThreadRun) {
        synchronized(sendThreadLock) {
          while (sendThreadPaused) {
            try {
              Timber.d("SendThread PAUSED")
              sendThreadLock.wait()
            } catch (e: InterruptedException) {
              e.printStackTrace()
            }
          }
        }
        // Polls with action 1 and a count of 1, since a count of 0 returns null without polling.
        // Null means the queue was empty and nothing is sent this pass.
        val command = updateCommandBuffer("", 1, 1)
        Timber.d("SEND THREAD START TO SEND COMMAND! $command")
        command?.let {
          try {
            Timber.d("SEND THREAD CREATE SOCKET!")
            val sonarAddr = InetAddress.getByName(sonarIp)
            val datagramSocket = DatagramSocket()
            val commandString = "$command\r"
            val sendPacket = DatagramPacket(
              commandString.toByteArray(),
              commandString.length,
              sonarAddr,
              SonarConstants.SONAR_WIFI_PORT
            )
            // use closes the per-command socket even when send throws.
            datagramSocket.use { socket ->
              socket.send(sendPacket)
            }
          } catch (e: IOException) {
            e.printStackTrace()
          }
        }
        try {
          sleep(50)
        } catch (e: InterruptedException) {
          e.printStackTrace()
        }
      }
    }

    fun onPause() {
      synchronized(sendThreadLock) {
        sendThreadPaused = true
      }
    }

    fun onResume() {
      synchronized(sendThreadLock) {
        sendThreadPaused = false
        sendThreadLock.notifyAll()
        Timber.d("SendThread RESUMED")
      }
    }

    /**
     * Only clears the loop flag; the thread ends after its current pass and sleep.
     */
    fun cancel() {
      try {
        sendThreadRun = false
        Timber.d("SendThread CLOSED")
      } catch (error: Exception) {
        error.printStackTrace()
        Timber.e("SendThread datagramSocket.close failed")
      }
    }

  }

  /**
   * Command strings are prefixes; the send* helpers append a digit or letter where the command
   * takes a value. The backslash escapes keep Kotlin from treating the dollar sign as a template.
   */
  companion object {
    private const val COMMAND_CHANNEL_INDEX = "\$S"
    private const val COMMAND_CTX = "\$R"
    private const val COMMAND_DELAY = "\$O"
    private const val COMMAND_ECHOLESS_HIGH_FREQ = "\$N2"
    private const val COMMAND_ECHOLESS_LOW_FREQ = "\$N1"
    private const val COMMAND_ECHOLESS_MODE_1 = "\$W1"
    private const val COMMAND_ECHOLESS_MODE_3 = "\$W3"
    private const val COMMAND_ECHOLESS_MODE_5 = "\$W5"
    private const val COMMAND_ECHOLESS_SUPER_HIGH_FREQ = "\$N3"
    private const val COMMAND_ETX = "\$T"
    private const val COMMAND_GAIN_INDEX = "\$Z"
    private const val COMMAND_HIGH_FREQ = "\$U2"
    private const val COMMAND_LOW_FREQ = "\$U1"
    private const val COMMAND_MODE_1 = "\$V1"
    private const val COMMAND_MODE_3 = "\$V3"
    private const val COMMAND_MODE_5 = "\$V5"
    private const val COMMAND_PULSE_WIDTH = "\$Y"
    private const val COMMAND_RANGE_INT = "\$X"
    private const val COMMAND_RANGE_SHALLOW_WATER = "\$XB"
    private const val COMMAND_RANGE_SUPER_SHALLOW_WATER = "\$XE"
    private const val COMMAND_REBOOT = "\$P"
    private const val COMMAND_TVG = "\$Q"
    private const val CTX_TIMEOUT = 5000
    private const val CTX_REBOOT_TIMEOUT = 1000
    private const val MAX_BOTTOM_ARRAY_SIZE = 5
    private const val MAX_AUTORANGING_POSITION= 5
    private const val MAX_CURRENT_DEPTH_ARRAY_SIZE = 10
    private const val NUMBER_OF_AUTORANGING_READINGS = 5
    private const val FH50_MAX_RANGE_INT = 5
    private const val FH50_MAX_PULSEWIDTH_INT = 15
    private const val FH50_MAX_GAIN_INT = 15
  }

}
