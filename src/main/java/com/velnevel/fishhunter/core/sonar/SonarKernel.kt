/*
 * Receives sonar ping records over UDP, checks their framing and decodes each transducer's record
 * on a worker pool. It then pushes depths, header values and scan redraws to the screen through
 * DeviceStateUpdater. Incoming bytes fill one of two input buffers; once a buffer holds one
 * 1026-byte record per running transducer, checkForEndOfUdpData switches writing to the other
 * buffer and either feeds an initial range search or hands each record to a TxUdpDataProcessor. A
 * shared atomic counter is set before dispatch and decremented by every processor, so the last one
 * to finish can trigger a single scan panel redraw. startStreaming must run first, since it
 * connects and requests the stream setup.
 */
package com.velnevel.fishhunter.core.sonar

import android.os.Handler
import android.os.Looper
import com.velnevel.fishhunter.core.service.LocalStoreUpdater
import com.velnevel.fishhunter.core.service.SocketState
import com.velnevel.fishhunter.core.service.SonarUdpMessageHandler
import com.velnevel.fishhunter.core.service.UdpKernel
import com.velnevel.fishhunter.core.utils.getPulseWidthSetting
import com.velnevel.fishhunter.core.utils.toPositiveInt
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.feature.sonar.sonarview.DeviceStateUpdater
import com.velnevel.fishhunter.feature.sonar.sonarview.SonarConfigData
import com.velnevel.fishhunter.feature.sonar.sonarview.decodeSinglePingForLiveData
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import kotlin.math.max
import kotlin.math.min
import timber.log.Timber

/**
 * The kernel's state is shared between the thread that delivers UDP data and the pool threads;
 * depth extremes are updated under a lock on the kernel itself, while most other flags are plain
 * fields.
 */
class SonarKernel @Inject constructor(
    sonarIp: String,
    maxNumberOfTransducersRequired: Int,
    isStartRecording: Boolean,
    private val sonarConfigData: SonarConfigData,
    private val sonarDataArray: Array<SonarData>,
    internal val sonarView: SonarView,
    private val isDebugWifiMode: Boolean = false,
    private val sonarMacAddress: String,
    private val sessionName: String,
    private val deviceStateUpdater: DeviceStateUpdater,
    private val localStoreUpdater: LocalStoreUpdater,
    private val kernelCallback: KernelCallback
) {
    /**
     * Packet sequence markers start at -1 before any packet; expectedPacketIndex later cycles
     * through 0 to 10 in clearInputBufferCounterAndIndex.
     */
    var currentPacketIndex: Int = -1
    var expectedPacketIndex: Int = -1
    var currentBufferIndex: Int = 0
    var showToast = true
    internal var numberOfTransducers = maxNumberOfTransducersRequired
    /**
     * Transducer count the stream is set up with outside debug mode, and the count
     * checkForEndOfUdpData uses to decide when a buffer is full.
     */
    internal var runningNumOfTransducers = maxNumberOfTransducersRequired
    /**
     * First of two input buffers, each sized for one record per transducer, e.g. 3 transducers
     * give 3 × 1026 = 3078 bytes; currentBufferIndex picks which one receives data.
     */
    var inputBuffer = ByteArray(maxNumberOfTransducersRequired * BYTE_PER_PING)
    var inputOffset = 0
    var receivedByteCount = 0
    var countOfMissingPing: Int = 0
    var inputBuffer2 = ByteArray(maxNumberOfTransducersRequired * BYTE_PER_PING)
    var inputOffset2 = 0
    var receivedByteCount2 = 0
    /**
     * Last good record of each of the three 3D channels, indexed by the channel byte of the
     * record; filled only in the 3D view with three running transducers.
     */
    internal val cachedGoodPacketDataFor3dBottom: Array<ByteArray> by lazy { Array(3) { ByteArray(BYTE_PER_PING) } }
    internal var sonarIsOn = false
    internal var packetChannelIndexCounter = 0
    internal var packetChannelIndexCounter2 = 0
    private var activeTransducer: Int = sonarConfigData.activeTransducer
    private var isInitialRangeSearch = false
    private var expectedRangeToGo = 0
    /**
     * Averaged bottom depth per probing range slot 0 to 3; -1 marks a slot with no reading yet,
     * and a value above zero counts as a found bottom.
     */
    private val rangeSearchDepthArray = FloatArray(4) { -1f }
    var isCounterOn = false
    private var startBottomMappingDrawing = false
    private var startSaveDataForBathymetricMap = false
    /**
     * One thread per transducer, so every record of a buffer can be processed at once. Idle
     * threads end after a second, so a closed kernel keeps none and a restarted stream gets new ones.
     */
    private val executorService = ThreadPoolExecutor(maxNumberOfTransducersRequired, maxNumberOfTransducersRequired,
        1, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
    /**
     * Per-transducer column cursor, advanced by each decoded live ping and capped at the last
     * column of that transducer's SonarData.
     */
    private val indexOfLiveScan = IntArray(sonarDataArray.size)
    private val sonarDepthFinderArray = Array(sonarDataArray.size) { SonarDepthFinder() }

    private val isIceFishingMode = sonarView == SonarView.IceFishing
    internal val commander: CommandInterface

    private var demoScanFilesForTesting: ArrayList<ByteArray>? = null
    private var turnOnAutoRanging = false
    private val testingIndex = arrayOf(0, 80, 120, 60, 40)
    /**
     * Records still being processed from the current buffer; written and read only through
     * updateSynchronizedCounter.
     */
    private val numOfTransducerToProcess = AtomicInteger(0)
    private var maxDepth: Float = 0f
    private var maxDepthRange: Int = 0
    private var maxDepthPulseWidth: Int = 0
    private var maxDepthIntensityValue: Int = 0
    private var minDepth: Float = 0f
    private var minDepthRange: Int = 0
    private var minDepthPulseWidth: Int = 0
    private var minDepthIntensityValue: Int = 0

    private var didDetectedBadRange = false
    private var badRangeCounter = 0
    private var badRangeValue = 0
    private var badRangeDepthValue = 0f
    private var isAutoRangingBadCase = false
    private val deviceStatus = SonarDeviceStatus()
    private var isRecordingOn = false
    private var isAttemptingToReconnect = false
    private var isStopDrawing = false
    var currentLiveDepth = 0f
    /**
     * Read-slot toggle for the initial range search, updated by getNumberOfDepthsForInitialRanges;
     * right after that call, 1 means the reading starts a slot and 0 means it is averaged into it.
     */
    private var initPingCount = 1
    private var mustExit = false
    private var skipAsFirstScan = false

    var isPaused: Boolean = false

    fun updateActiveTransducer(transducerIndex: Int) {
        activeTransducer = transducerIndex
    }

    fun triggerIsRecordingOn(isOn: Boolean) {
        isRecordingOn = isOn
    }

    /**
     * Each call flips the flag, so two calls restore the previous state; the same holds for the
     * other trigger methods.
     */
    fun triggerBathymetricMapSaveData() {
        startSaveDataForBathymetricMap = (!startSaveDataForBathymetricMap)
    }

    fun triggerBottomMappingDrawing() {
        startBottomMappingDrawing = (!startBottomMappingDrawing)
    }

    fun triggerStartDrawing() {
        isStopDrawing = !isStopDrawing
    }

    /**
     * The handler gets only a weak reference to the kernel, so it does not keep the kernel
     * reachable on its own.
     */
    private val messageHandler: SonarUdpMessageHandler by lazy {
        SonarUdpMessageHandler(WeakReference(this), kernelCallback)
    }

    /**
     * Created on first use, which the init block forces; its Handler binds to the constructing
     * thread's looper, or to the main looper when that thread has none.
     */
    private val udpKernel: UdpKernel by lazy {
        UdpKernel(
            numberOfTransducers,
            sonarConfigData,
            sonarIp,
            Handler(
                Looper.myLooper() ?: Looper.getMainLooper(),
                messageHandler
            ),
            isDebugWifiMode,
            deviceStateUpdater,
            kernelCallback
        )
    }

    init {
        // Reading udpKernel here builds the UdpKernel and its handler during construction.
        commander = udpKernel
        isRecordingOn = isStartRecording
        startSaveDataForBathymetricMap = true
        // minDepth starts at 999 so that the first positive depth replaces it.
        resetVariables()
    }

    private fun resetVariables() {
        maxDepth = 0f
        maxDepthRange = 0
        maxDepthPulseWidth = 0
        minDepth = 999f
        minDepthRange = 0
        minDepthPulseWidth = 0
        didDetectedBadRange = false
        badRangeCounter = 0
        currentPacketIndex = -1
        expectedPacketIndex = -1
        currentBufferIndex = 0
        countOfMissingPing = 0
        isAutoRangingBadCase = false
    }

    /**
     * Turning on clears all counters and keeps the current buffer before asking the sonar for a
     * new stream with the configured range, pulse width, gain and TVG.
     */
    private fun toggleSonarSwitch(isOn: Boolean) {
        sonarIsOn = isOn
        if (isOn) {
            resetVariables()
            clearInputBufferCounterAndIndex(isReset = true)
            var activeTransducerCount = numberOfTransducers
            // Outside debug Wi-Fi mode this always yields runningNumOfTransducers; only debug mode
            // sets up the stream with numberOfTransducers.
            if (!isDebugWifiMode && numberOfTransducers != runningNumOfTransducers) {
                activeTransducerCount = runningNumOfTransducers
            }
            udpKernel.requestStreamSetup(
                sonarView == SonarView.IceFishing,
                activeTransducerCount,
                sonarConfigData.rangeInt,
                sonarConfigData.pulseWidthInt,
                sonarConfigData.gainInt,
                sonarConfigData.tvgInt,
                sonarConfigData.activeTransducer
            )
        } else {
            udpKernel.requestStreamEnd()
        }
    }

    /**
     * The demo files are replaced even when the socket is already open and the method returns
     * early; otherwise it connects and then requests the stream.
     */
    fun startStreaming(demoScanFiles:ArrayList<ByteArray>? = null) {
        demoScanFilesForTesting = demoScanFiles
        if (udpKernel.connectionState == SocketState.OPEN) {
            return
        }
        udpKernel.connect()
        toggleSonarSwitch(true)
    }

    fun closeKernel(){
        udpKernel.disconnect()
    }

    /**
     * Ends the stream but keeps the socket; closeKernel is what disconnects it.
     */
    fun stopStreaming() {
        toggleSonarSwitch(false)
    }

    // A reset keeps the current buffer; otherwise the other buffer becomes current.
    fun clearInputBufferCounterAndIndex(isReset: Boolean) {
        // Each buffer's offset, byte count and channel counter are zeroed when it stops being
        // current, so a buffer is empty when writing switches back to it, while the buffer being
        // left keeps its bytes. Example: with buffer 0 current, a non-reset call zeroes buffer 0's
        // counters and makes buffer 1 current, and an expectedPacketIndex of 10 wraps to 0.
        if (isReset) {
            expectedPacketIndex = currentPacketIndex
        } else {
            if (++expectedPacketIndex>10) expectedPacketIndex = 0
            countOfMissingPing = 0
        }
        if (currentBufferIndex == 0) {
            inputOffset = 0
            receivedByteCount = 0
            packetChannelIndexCounter = 0
            currentBufferIndex = if (isReset) 0 else 1
        } else {
            inputOffset2 = 0
            receivedByteCount2 = 0
            packetChannelIndexCounter2 = 0
            currentBufferIndex = if (isReset) 1 else 0
        }
    }

    internal fun sonarWifiJustConnected() {
        isAttemptingToReconnect = false
    }

    /**
     * Takes a buffer with its byte count and write offset; a count below one full set of records
     * only checks framing, a count equal to it triggers processing, and a larger count matches
     * neither branch and changes nothing.
     */
    internal fun checkForEndOfUdpData(
        finalInputBuffer: ByteArray,
        finalByteCount: Int,
        finalInputOffset: Int
    ) {
        var bufferOffset = 0
        if (finalByteCount < runningNumOfTransducers * BYTE_PER_PING) {
            // With 3 running transducers a full set is 3078 bytes; 2052 received bytes give 2
            // complete records, so bytes 1026 and 2051 must be 0xFF and 0xFE, or the buffer is
            // dropped by switching to the other one. Fewer than 1026 bytes give no complete
            // record, and nothing is checked.
            val numberOfRecord = finalByteCount / BYTE_PER_PING
            if (numberOfRecord > 0) {
                val firstStartValue = (finalInputBuffer[((numberOfRecord - 1) * BYTE_PER_PING)]).toPositiveInt()
                val endValue = (finalInputBuffer[(numberOfRecord * BYTE_PER_PING) - 1]).toPositiveInt()
                if (firstStartValue == PING_START_CHAR_INT && endValue == PING_END_CHAR_INT) {
                    Timber.d("data correct, waiting for the rest of data")
                } else {
                    Timber.d("start byte not correct, send new TX command")
                    clearInputBufferCounterAndIndex(isReset = false)
                }
            }
        } else if (finalByteCount == (runningNumOfTransducers * BYTE_PER_PING)) {
            // Switching first sends further incoming bytes to the other buffer while this one is
            // read; the parameters keep the old offset, so the counter reset does not affect the
            // checks below.
            clearInputBufferCounterAndIndex(isReset = false)
            // Only the last record's framing is checked here, at finalInputOffset minus 1026; each
            // record is checked again by its processor.
            val firstStartValue = (finalInputBuffer[(finalInputOffset - BYTE_PER_PING)]).toPositiveInt()
            val endValue = (finalInputBuffer[finalInputOffset - 1]).toPositiveInt()
            if (firstStartValue == PING_START_CHAR_INT && endValue == PING_END_CHAR_INT) {
                // Range search branch: each full buffer adds one bottom reading from the depth
                // finder of transducer 0, and the branch always returns before any record is
                // dispatched.
                if (isInitialRangeSearch) {
                    if (skipAsFirstScan) {
                        skipAsFirstScan = false
                        return
                    }
                    bufferOffset = getNumberOfDepthsForInitialRanges()
                    sonarDepthFinderArray[0].runDepthFinder(
                        finalInputBuffer,
                        deviceStatus.isWifiSonar()
                    )
                    val bottom = sonarDepthFinderArray[0].getBottom()
                    // Byte 1 of the buffer is passed with the bottom to convert it to meters.
                    val positionValue = (finalInputBuffer[1]).toPositiveInt()
                    if (initPingCount > 0) {
                        rangeSearchDepthArray[bufferOffset] =
                            getDepthInMeterForPosition(bottom, positionValue)
                    } else {
                        rangeSearchDepthArray[bufferOffset] = (rangeSearchDepthArray[bufferOffset] + getDepthInMeterForPosition(bottom, positionValue)) / 2f
                    }
                    // Slots 0 to 2 return here; slot 3 ends the search only on its second,
                    // averaged reading, when initPingCount is back to 0.
                    if (!(bufferOffset < 0 || bufferOffset >= 3)) {
                        return
                    }
                    if (bufferOffset == 3 && (initPingCount == 0)) {
                        checkInitialRanges()
                        isInitialRangeSearch = false
                        return
                    }
                    return
                }
                // skipAsFirstScan discards one full buffer, here as in the range search.
                if (skipAsFirstScan) {
                    skipAsFirstScan = false
                    return
                }
                // The counter is set before any processor starts, so none can see zero early.
                updateSynchronizedCounter(0, runningNumOfTransducers)
                if (sonarView == SonarView.Fishing3D && runningNumOfTransducers == 3) {
                    backupLast3dBottomGoodPacket(finalInputBuffer)
                }
                // One processor per record, at offsets 0, 1026, 2052 and so on; each copies its
                // own 1026-byte slice when it runs.
                for (i in 0 until runningNumOfTransducers) {
                    executorService.execute(TxUdpDataProcessor(finalInputBuffer, bufferOffset, sonarDataArray, sonarDepthFinderArray))
                    bufferOffset += BYTE_PER_PING
                }
                return
            }
            Timber.d("no start value, waiting")
            return
        }
    }

    /**
     * Decodes one saved scan of a history session into the transducer's sonar data and shows its
     * header values.
     */
    fun kernelCalculateForHistory(scanByteArray: ByteArray, screenWidthInPixel: Float, previousTransducer: Int, sonarDepthFinder: SonarDepthFinder) {
        val data = decodeSinglePingForLiveData(
            scanByteArray, sonarDataArray[previousTransducer], sonarDepthFinder, previousTransducer, deviceStatus, isDebugWifiMode,
            updateMaxMinDepth = { _, _, _ -> },
            hideTemperatureDisplay = { deviceStateUpdater.hideTemperatureDisplay() },
            updateIndexOfLiveScan = {}
        )
        deviceStateUpdater.updateHeaderInfo(data)
    }

    private fun checkIfCurrentConnectionStateIsConnected(): Boolean {
        return (udpKernel.checkIfConnected())
    }

    // Returns the last filled depth slot, or the next slot once that one has been measured twice.
    private fun getNumberOfDepthsForInitialRanges(): Int {
        // Starting with all slots at -1 and initPingCount 1, the first call returns 0 and the
        // reading is stored; the next call sees slot 0 filled, drops initPingCount to 0 and
        // returns 0, so the reading is averaged in; the third resets initPingCount to 1 and
        // returns 1. Each slot thus gets one stored and one averaged reading.
        for (lastIndex in rangeSearchDepthArray.indices.reversed()) {
            val depth = rangeSearchDepthArray[lastIndex]
            if (depth == -1.0f) continue
            if (initPingCount == 0) {
                initPingCount = 1
                return lastIndex + 1
            }
            initPingCount--
            return lastIndex
        }
        return 0
    }
    private fun checkIfSonarIsConnected(): Boolean {
        return (udpKernel.checkIfConnected())
    }
    /**
     * Picks the range index to go to from which probing ranges saw a bottom, using the depth bands
     * up to 8, 8 to 18, 18 to 28 and above 28 meters that checkForMaximumMinimumDepth also uses.
     */
    private fun checkInitialRanges() {
        isAutoRangingBadCase = false
        // Bit mask of the ranges that found a bottom.
        var summedUpValue = 0
        if (rangeSearchDepthArray[0] > 0f) {
            summedUpValue++
        }
        if (rangeSearchDepthArray[1] > 0f) {
            summedUpValue += 2
        }
        if (rangeSearchDepthArray[2] > 0f) {
            summedUpValue += 4
        }
        if (rangeSearchDepthArray[3] > 0f) {
            summedUpValue += 8
        }
        // Example: bottoms found only in slots 2 and 3 give 4 + 8 = 12 and range 2; all four give
        // 15 and range 0; none gives 0 and falls to range 3. Any mask with slot 0 set except 15 is
        // flagged as a bad case and picks range 1 or 0 from slot 0's depth.
        val autoRangeSelectionValue = when (summedUpValue) {
            1,3,5,7,9,11,13 -> {
                isAutoRangingBadCase = true
                if (rangeSearchDepthArray[0] > 8.0f) {
                     1
                } else {
                     0
                }
            }
            2,6,10 ->{
                isAutoRangingBadCase = true
                if (rangeSearchDepthArray[1] > 18.0f) {
                     2
                } else if (rangeSearchDepthArray[1] < 8.0f) {
                     0
                } else {
                     1
                }
            }
            4 -> {
                isAutoRangingBadCase = true
                if (rangeSearchDepthArray[2] > 28.0f) {
                     3
                } else if (rangeSearchDepthArray[2] < 18.0f) {
                    1
                } else {
                    2
                }
            }
            8 -> {
                if (rangeSearchDepthArray[3] < 28.0f) {
                     2
                } else {
                     3
                }
            }
            12 -> {
                 2
            }
            14 -> {
                 1
            }
            15 -> {
                 0
            }
            else -> { 3}
        }

        // The choice is stored in expectedRangeToGo for every view but passed to the screen only
        // in the bottom mapping view.
        expectedRangeToGo = autoRangeSelectionValue
        if (sonarView == SonarView.BottomMapping) {
            deviceStateUpdater.updateAutoRangeSelection(autoRangeSelectionValue)
        }
    }

    /**
     * Mode 1 decrements, mode 2 returns the current count, and any other mode sets it to value;
     * only mode 2 returns a meaningful result, and the rest return 0.
     */
    private fun updateSynchronizedCounter(mode: Int, value: Int): Int {
        synchronized(numOfTransducerToProcess) {
            when (mode) {
                1 -> numOfTransducerToProcess.decrementAndGet()
                2 -> {return numOfTransducerToProcess.get() }
                else -> numOfTransducerToProcess.set(value)
            }
        }
        return 0
    }

    private fun backupLast3dBottomGoodPacket(goodPacketBuffer: ByteArray) {
        var dataOffset = 0
        for (i in 0..2){
            // Byte 24 holds the 1-based channel number; it is clamped into 0 to 2, so channel 3
            // goes to slot 2 and a 0 or negative byte goes to slot 0.
            val channelIndex = max(0, min(goodPacketBuffer[24+dataOffset] -1, 2))
            goodPacketBuffer.copyInto(cachedGoodPacketDataFor3dBottom[channelIndex], 0, dataOffset, dataOffset + BYTE_PER_PING)
            dataOffset += BYTE_PER_PING
        }
    }

    /**
     * Runs under the kernel lock from the decode callback and keeps each extreme with its
     * settings; depths of 0 or below never become the minimum.
     */
    private fun checkForMaximumMinimumDepth(depth: Float, rangeInt: Int, pulseWidth: Int, depthIntensity: Int) {
        if (depth > maxDepth) {
            maxDepth = depth
            maxDepthRange = rangeInt
            maxDepthPulseWidth = pulseWidth
            maxDepthIntensityValue = depthIntensity
        }
        if (depth < minDepth && depth > 0f){
            minDepth = depth
            minDepthRange = rangeInt
            minDepthPulseWidth = pulseWidth
            minDepthIntensityValue = depthIntensity
        }
        // Counts readings that fall outside the band of their range, e.g. 12 m on range 0 or 20 m
        // on range 1; hits need not be consecutive, and after 50 the flag is set and counting
        // stops until resetVariables.
        if (!didDetectedBadRange) {
            when (rangeInt) {
                0 -> {
                    if (depth > 8.0f) {
                        badRangeCounter += 1
                        badRangeDepthValue = depth
                        badRangeValue = rangeInt
                    }
                }
                1 -> if (depth < 8.0f || depth > 18.0f) {
                    badRangeCounter += 1
                    badRangeDepthValue = depth
                    badRangeValue = rangeInt
                }
                2 -> if (depth < 18.0f || depth > 28.0f) {
                    badRangeCounter += 1
                    badRangeDepthValue = depth
                    badRangeValue = rangeInt
                }
                3 -> if (depth < 28.0f) {
                    badRangeCounter += 1
                    badRangeDepthValue = depth
                    badRangeValue = rangeInt
                }
            }
            if (badRangeCounter >= 50) {
                didDetectedBadRange = true
                badRangeCounter = 0
            }
        }
    }


    /**
     * Decodes one 1026-byte record from a full buffer on a pool thread and reports it to the
     * screen; whatever happens, it decrements the shared counter when more than one transducer is
     * configured.
     */
    inner class TxUdpDataProcessor(
        private val finalInputBuffer: ByteArray,
        private val startOffset: Int,
        private val sonarDataArray: Array<SonarData>,
        private val sonarDepthFinderArray: Array<SonarDepthFinder>

    ) : Runnable {
        override fun run() {
            var data: SinglePingData? = null
            var transducerIndex = -1
            // The slice is copied, so the processor keeps its record even after the kernel reuses
            // the buffer.
            var dataOfInterest = finalInputBuffer.copyOfRange(startOffset, startOffset + BYTE_PER_PING)
            try {
                if (verifyTxPing(dataOfInterest)) {
                    // Byte 24 is the 1-based transducer number, so 1 maps to index 0.
                    transducerIndex = dataOfInterest[24].toPositiveInt().getTransducerIndex()
                    if (demoScanFilesForTesting!= null){
                        // Demo mode keeps the real header and end byte and replaces bytes 25 to
                        // 1024 with the same bytes of a demo scan; each transducer walks its own
                        // index through the demo list and wraps to 0 after the last one.
                        dataOfInterest = dataOfInterest.copyOfRange(0,25) + demoScanFilesForTesting!![testingIndex[transducerIndex]].copyOfRange(25,1025)+dataOfInterest[1025]
                    }
                    if (demoScanFilesForTesting!= null)
                        testingIndex[transducerIndex] = if (testingIndex[transducerIndex] == demoScanFilesForTesting!!.lastIndex) 0 else testingIndex[transducerIndex]+1
                    Timber.d("Process Transducer# $transducerIndex")
                    // With one running transducer in directional casting or debug mode, the active
                    // transducer follows whichever one sent data, and its depth finder restarts on
                    // a change.
                    if ((sonarView == SonarView.DirectionalCasting || isDebugWifiMode) && (runningNumOfTransducers == 1 && activeTransducer != transducerIndex)) {
                        activeTransducer = transducerIndex
                        sonarDepthFinderArray[transducerIndex].resetData()
                    }
                    data = decodeSinglePingForLiveData(
                        dataOfInterest,
                        sonarDataArray[transducerIndex],
                        sonarDepthFinderArray[transducerIndex],
                        transducerIndex,
                        deviceStatus,
                        isDebugWifiMode,
                        updateMaxMinDepth = { depth, rangeInt, depthIntensity ->
                            val pulseWidth = getPulseWidthSetting(rangeInt, sonarConfigData.gainInt, isIceFishingMode)
                            synchronized(this@SonarKernel) {
                                checkForMaximumMinimumDepth(depth, rangeInt, pulseWidth, depthIntensity)
                                deviceStateUpdater.updateMinMaxDepths(minDepth, maxDepth)
                            }
                        },
                        hideTemperatureDisplay = { deviceStateUpdater.hideTemperatureDisplay() },
                        updateIndexOfLiveScan = {
                            if (indexOfLiveScan[transducerIndex] < sonarDataArray[transducerIndex].getMaxNumberOfColumns() - 1) {
                                indexOfLiveScan[transducerIndex] = indexOfLiveScan[transducerIndex] + 1
                            }
                        }
                    )

                    // Only transducer 0 reports the range index.
                    if (transducerIndex == 0) {
                        deviceStateUpdater.updateRangeIndex(data.rangeInt)
                    }

                    // Only recording in the bottom mapping or bathymetric map views saves the raw
                    // record; the bathymetric case also keeps the latest depth in
                    // currentLiveDepth.
                    if (isRecordingOn) {
                        when (sonarView) {
                            SonarView.BottomMapping -> {
                                kernelCallback.saveSingleBottomMappingScan(dataOfInterest, sessionName, transducerIndex, data.timestamp)
                            }
                            SonarView.BathymetricMap -> {
                                kernelCallback.saveSingleBathymetricScan(dataOfInterest, sessionName, data.timestamp)
                                currentLiveDepth = data.depthInMeters
                            }
                            else -> {}
                        }
                    }
                }

                // The battery check runs for every record, even one whose framing failed.
                if (deviceStatus.isBatteryDead()) {
                    deviceStateUpdater.exitScreen("Battery Dead")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (numberOfTransducers != 1) {
                    updateSynchronizedCounter(1, 0)
                }
                // In 3D and in multi-transducer directional casting, the scan panel redraws once,
                // when the counter reads zero after the last decrement; bottom mapping shows only
                // transducer 0's header, and other views follow the active transducer only.
                if (data != null) {
                    when (sonarView) {
                        SonarView.Fishing3D -> {
                            if (!isStopDrawing) {
                                deviceStateUpdater.updateHeaderInfo(data)
                                if (updateSynchronizedCounter(2, 0) == 0) {
                                    deviceStateUpdater.updateScanPanel()
                                }
                            }
                        }
                        SonarView.DirectionalCasting -> {
                            if (runningNumOfTransducers == 1) {
                                deviceStateUpdater.updateHeaderInfo(data)
                                deviceStateUpdater.updateScanPanel()
                            } else {
                                if (transducerIndex == 0){
                                    deviceStateUpdater.updateHeaderInfo(data)
                                }
                                if (updateSynchronizedCounter(2, 0) == 0) {
                                    deviceStateUpdater.updateScanPanel()
                                }
                            }
                        }
                        SonarView.BottomMapping -> if (transducerIndex == 0){
                            deviceStateUpdater.updateHeaderInfo(data)
                        }
                        else -> {
                            if (activeTransducer == transducerIndex) {
                                deviceStateUpdater.updateHeaderInfo(data)
                                deviceStateUpdater.updateScanPanel()
                            }
                        }
                    }
                }
            }
        }

        /**
         * A record is valid only if it starts with 0xFF and ends with 0xFE.
         */
        private fun verifyTxPing(pingBytes: ByteArray): Boolean {
            val first = pingBytes.first().toPositiveInt()
            val last = pingBytes.last().toPositiveInt()
            if (first != PING_START_CHAR_INT || last != PING_END_CHAR_INT){
                return false
            }
            return true
        }

        private fun Int.getTransducerIndex(): Int {
            return this - 1
        }
    }

    companion object {
        /**
         * Size of one record per transducer, including its start and end marker bytes.
         */
        const val BYTE_PER_PING = 1026
        const val PING_END_CHAR_INT = 0xFE
        const val PING_START_CHAR_INT = 0xFF
    }
}
