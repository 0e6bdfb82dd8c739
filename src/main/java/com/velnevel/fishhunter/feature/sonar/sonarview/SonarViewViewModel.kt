/*
 * Backs a sonar screen by turning saved-state arguments into per-transducer sonar buffers,
 * Compose-observed screen and config state, and a lazily built SonarKernel that calls back into
 * this class through DeviceStateUpdater and KernelCallback. UI actions first update
 * sonarConfigData, then are forwarded as kernel commands only when the sonar mode is live. Demo
 * playback runs one ProcessDemoRunnable per transducer on a fixed thread pool, while saved
 * bottom-mapping and bathymetric history is decoded on the IO dispatcher and published back on the
 * main dispatcher. Kernel and worker callbacks write the shared state, and onCleared shuts the
 * demo loops, kernel and pool down in a set order.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import android.content.Context
import android.os.Build
import android.text.TextUtils
import androidx.annotation.RequiresApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.base.BaseViewModel
import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository
import com.velnevel.fishhunter.core.service.LocalStoreUpdater
import com.velnevel.fishhunter.core.service.LocationProvider
import com.velnevel.fishhunter.core.service.Sound
import com.velnevel.fishhunter.core.service.SoundPoolPlayer
import com.velnevel.fishhunter.core.service.playSoundFromAssets
import com.velnevel.fishhunter.core.sonar.KernelCallback
import com.velnevel.fishhunter.core.sonar.SinglePingData
import com.velnevel.fishhunter.core.sonar.SonarData
import com.velnevel.fishhunter.core.sonar.SonarDepthFinder
import com.velnevel.fishhunter.core.sonar.SonarDeviceStatus
import com.velnevel.fishhunter.core.sonar.SonarKernel
import com.velnevel.fishhunter.core.sonar.getDepthInMeterForPosition
import com.velnevel.fishhunter.core.sonar.getGainForPower
import com.velnevel.fishhunter.core.sonar.getPulseWidthForPower
import com.velnevel.fishhunter.core.utils.DateTimeUtils
import com.velnevel.fishhunter.core.utils.checkIfSoundsAreAllowed
import com.velnevel.fishhunter.core.utils.getPingWidthForSpeed
import com.velnevel.fishhunter.data.BathymetricData
import com.velnevel.fishhunter.data.Fishing3dColorCode
import com.velnevel.fishhunter.data.ScreenSpeed
import com.velnevel.fishhunter.data.SonarConnectivityType
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.data.SonarWifiType
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.data.isLiveMode
import com.velnevel.fishhunter.feature.sonar.mappinghistory.MappingHistoryType
import com.google.android.gms.maps.model.LatLng
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Passes itself to the kernel both as deviceStateUpdater and as kernelCallback, so the overrides
 * below run on whatever thread the kernel or a demo worker calls them from.
 */
@HiltViewModel
class SonarViewViewModel @Inject constructor(
    state: SavedStateHandle,
    userPreferencesRepository: UserPreferencesRepository,
    internal val locationProvider: LocationProvider,
    internal val localStoreUpdater: LocalStoreUpdater
) : BaseViewModel(), DeviceStateUpdater, KernelCallback {

    companion object {
        /**
         * Handed to the kernel as its sonarMacAddress when the kernel is built.
         */
        private const val DEFAULT_MAC_ADDRESS = "AAAAAAAAAA"
        /**
         * Compared against differences of System.currentTimeMillis(), so it is in milliseconds: at
         * most one fish sound every three seconds.
         */
        private const val SOUND_PLAY_INTERVAL = 3000
        /**
         * Keys read once in init from the SavedStateHandle; the view, mode and type keys hold enum
         * ordinals rather than names.
         */
        private const val KEY_SESSION_NAME = "sessionname"
        private const val KEY_SONAR_VIEW = "sonarview"
        private const val KEY_SONAR_MODE = "sonarmode"
        private const val KEY_SONAR_TYPE = "sonartype"
    }

    /**
     * Fixed here, and used for both the default ping width and the per-screen column count in
     * setDataSizeNeeded.
     */
    internal val connectivityType = SonarConnectivityType.WIFI
    /**
     * Only used in init to pick the default ping width.
     */
    private val screenSpeed = ScreenSpeed.MEDIUM

    // State to hold the loaded units state
    val unitsStateFlow: StateFlow<Units> =
        userPreferencesRepository.userPreferencesFlow
            .map { userPreferences ->
                userPreferences.units
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), Units.METRIC)

    // Event for triggering a toast from ViewModel
    private val _toastMessage = MutableSharedFlow<Int>()
    /**
     * A MutableSharedFlow with no replay, so a message emitted while no collector is active is
     * dropped rather than delivered later.
     */
    internal val toastMessage = _toastMessage.asSharedFlow()

    // Event for side branch killing screen
    private val _killScreen = MutableSharedFlow<Unit>()
    /**
     * Same no-replay behaviour as toastMessage: the screen must be collecting for the kill event
     * to reach it.
     */
    internal val killScreen = _killScreen.asSharedFlow()

    internal val mappingSessionName: String
    private val sonarView: SonarView
    /**
     * Fixed by sonarView in init; it sizes sonarDataArray, the worker pool and the kernel, and
     * every transducer index used later must stay below it.
     */
    private val numOfTransducers: Int
    /**
     * Sized to numOfTransducers so each demo runnable, which loops until demo data is switched
     * off, gets its own thread.
     */
    private val executorService: ExecutorService
    private val isLoadingResourcesHolder: MutableState<Boolean>
    private val sonarViewStateHolder: MutableState<SonarViewState>
    private val sonarConfigDataHolder: MutableState<SonarConfigData>
    /**
     * False only for BT_LIVE; picks the demo frame delay and whether the firmware version is read
     * from demo pings.
     */
    private var isWifiConnection: Boolean
    private val updateScanPanelStateHolder: MutableState<Boolean>
    private val bathymetricDataHolder: MutableState<BathymetricData?>
    /**
     * Created on the first fish-sound request and released in onCleared.
     */
    private var soundPoolPlayer: SoundPoolPlayer? = null
    /**
     * Starts at 0, so the first fish sound after launch always passes the interval check.
     */
    private var lastFishTimestamp = 0L
    /**
     * Set by the kernel; while true, touch selection is ignored and auto range and power updates
     * are accepted even if isAutoRange is off.
     */
    private var isAutoRangingRunning = false
    /**
     * Set by the kernel; bathymetric history is decoded into the SonarData at this index.
     */
    private var previousTransducer = 0
    /**
     * Shared by all demo runnables: once any of them reads a numeric version, the others stop
     * trying.
     */
    private var isFirmwareVersionDetected = false // firmware version check flag
    /**
     * Filenames of bathymetric scans for this session, filled when a history session starts and
     * extended as new scans are saved; reloadBathymetricHistoryScanData looks timestamps up here.
     */
    private var cachedHistoryScanFilenameList: ArrayList<String>? = null
    /**
     * Written by the location subscriptions and read when bottom-mapping info is saved; stays null
     * until a location arrives.
     */
    internal var currentLocation: LatLng? = null

    // lazy attribute
    internal val sonarKernel: SonarKernel by lazy {
        // Built on first access, so it receives the sonarConfigData instance and sonarDataArray
        // current at that moment. onCleared also touches it, so it is built then if nothing else
        // did earlier.
        SonarKernel(
            sonarIp = com.velnevel.fishhunter.utils.Constants.SONAR_IP,
            maxNumberOfTransducersRequired = numOfTransducers,
            sonarConfigData = sonarConfigData,
            sonarDataArray = sonarViewState.sonarDataArray,
            sonarView = sonarView,
            isStartRecording = false,
            sonarMacAddress = DEFAULT_MAC_ADDRESS,
            sessionName = mappingSessionName,
            deviceStateUpdater = this,
            localStoreUpdater = localStoreUpdater,
            kernelCallback = this
        )
    }

    init {
        val inputSessionName = state.get<String>(KEY_SESSION_NAME)
        // A missing key and the literal text "null" are treated alike and replaced by a
        // timestamp-based session name.
        val sessionName = if (inputSessionName == null || inputSessionName == "null") {
            DateTimeUtils.sessionTimestampString
        } else {
            inputSessionName
        }
        mappingSessionName = sessionName
        // The stored value is an ordinal into SonarView.entries; an ordinal outside the enum range
        // throws here instead of falling back to Fishing.
        sonarView = state.get<Int>(KEY_SONAR_VIEW)?.let { SonarView.entries[it] } ?: SonarView.Fishing
        // Example: DirectionalCasting yields 5, giving five SonarData buffers, five pool threads
        // and touch indices 0 to 4 that are all valid.
        numOfTransducers = when (sonarView) {
            SonarView.Fishing, SonarView.IceFishing -> 1
            SonarView.Fishing3D, SonarView.BottomMapping -> 3
            SonarView.DirectionalCasting -> 5
            SonarView.BathymetricMap -> 1
        }
        // Pool size equals the transducer count, matching one long-running demo runnable per
        // transducer.
        executorService = Executors.newFixedThreadPool(numOfTransducers)
        isLoadingResourcesHolder = mutableStateOf(false)
        // With no arguments the screen starts in demo mode on the SONAR_3D wifi type.
        val sonarMode = state.get<Int>(KEY_SONAR_MODE)?.let { SonarMode.entries[it] } ?: SonarMode.DEMO
        val sonarWifiType = state.get<Int>(KEY_SONAR_TYPE)?.let { SonarWifiType.entries[it] } ?: SonarWifiType.SONAR_3D
        // The array length is what updateActiveTransducerAndModeInt checks touched indices
        // against.
        val sonarDataArray = Array(numOfTransducers) { SonarData() }
        val singlePingData = SinglePingData()

        sonarViewStateHolder = mutableStateOf(
            SonarViewState(
                shouldReceivingDemoData = false,
                sonarView = sonarView,
                sonarMode = sonarMode,
                sonarWifiType = sonarWifiType,
                sonarDataArray = sonarDataArray,
                singlePingData = singlePingData
            )
        )
        // Bottom mapping starts with drawing off and ice fishing starts with auto range off; every
        // other view starts with both on.
        val isDrawingStarted = sonarView != SonarView.BottomMapping
        val isAutoRange = sonarView != SonarView.IceFishing
        val defaultPing = getPingWidthForSpeed(connectivityType, screenSpeed)
        // Power level 3 feeds pulse width and gain here and is also the initial powerIndex below,
        // so the three defaults agree.
        val defaultPulseWidth = getPulseWidthForPower(3)
        val defaultGain = getGainForPower(3)
        val defaultDepth = getDepthInMeterForPosition(30, 0)
        sonarConfigDataHolder = mutableStateOf(
            SonarConfigData(
                startDrawing = isDrawingStarted,
                isAutoRange = isAutoRange,
                isShallowWater = false,
                pingWidth = defaultPing,
                rangeInt = 2,
                pulseWidthInt = defaultPulseWidth,
                gainInt = defaultGain,
                tvgInt = 0,
                fishThreshold = 80,
                surfaceReverb = defaultDepth,
                powerIndex = 3,
                modeInt = numOfTransducers,
                activeTransducer = 0,
                directionalFrontPosition = 0,
                bottomMappingDistanceInMeters = 0f,
                fishing3dColorCode = Fishing3dColorCode.COLOR,
                minDepth = 0.0f,
                maxDepth = 0.0f,
            )
        )
        updateScanPanelStateHolder = mutableStateOf(false)
        bathymetricDataHolder = mutableStateOf(null)
        // Reads the sonarViewState getter, which only works because sonarViewStateHolder was
        // assigned above; moving this line earlier would read an uninitialised holder.
        isWifiConnection = sonarViewState.sonarMode != SonarMode.BT_LIVE

    }

    // Derived state (Backing property)
    internal var isLoadingResources: Boolean
        get() = isLoadingResourcesHolder.value
        /**
         * The private setter writes into the Compose state, so assignments recompose the screen
         * while only this class can change the value.
         */
        private set(value) {
            isLoadingResourcesHolder.value = value
        }

    internal var sonarViewState: SonarViewState
        get() = sonarViewStateHolder.value
        /**
         * Every change is a whole-object copy assigned here; several callers do the
         * read-copy-write inside synchronized on sonarViewStateHolder.
         */
        private set(value) {
            sonarViewStateHolder.value = value
        }

    internal var sonarConfigData: SonarConfigData
        get() = sonarConfigDataHolder.value
        /**
         * Like sonarViewState, changes are made by copy(); callers off the main thread post the
         * write through viewModelScope.
         */
        private set(value) {
            sonarConfigDataHolder.value = value
        }

    internal var updateScanPanelState: Boolean
        get() = updateScanPanelStateHolder.value
        private set(value) {
            updateScanPanelStateHolder.value = value
        }

    internal var bathymetricData: BathymetricData?
        get() = bathymetricDataHolder.value
        set(value) {
            // Unlike the other holders this setter is not private; demo workers and history
            // decoding both assign it.
            bathymetricDataHolder.value = value
        }

    internal fun observeCurrentLocation() {
        // doOnEach also sees complete and error notifications, whose value is null, so
        // currentLocation only changes on real location emissions.
        safeLaunch {
            locationProvider.observeLocation
                .doOnEach { notification ->
                    notification.value?.let { currentLocation = LatLng(it.lat.toDouble(), it.lng.toDouble()) }
                }
                .map { LatLng(it.lat.toDouble(), it.lng.toDouble()) }
                .subscribe()
        }
    }

    internal fun getSingleCurrentLocation() {
        safeLaunch {
            // Skips fixes where both coordinates are exactly zero, e.g. (0.0, 0.0) is dropped but
            // (0.0, 12.5) is kept, and stores only the first match; firstOrError signals an error
            // if the stream ends without one.
            locationProvider.observeLocation
                .filter { it.lat.toDouble() != 0.0 || it.lng.toDouble() != 0.0 }
                .firstOrError()
                .doOnSuccess { currentLocation = LatLng(it.lat.toDouble(), it.lng.toDouble()) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()
        }
    }

    /**
     * Order matters: the demo flag is cleared before the pool is awaited so that each runnable
     * leaves its loop at its next check, which, with the 80 or 200 ms sleep per frame, fits inside
     * the one-second wait.
     */
    override fun onCleared() {
        soundPoolPlayer?.release()
        toggleIsReceivingDemoData(false)
        sonarKernel.closeKernel()
        // shutdown threads
        shutdownAndAwaitTermination(executorService)
        super.onCleared()
    }

    internal fun backPressHandler() {
        // Only stops streaming; the kernel itself is closed later in onCleared.
        sonarKernel.stopStreaming()
    }

    // init configState from the view's initial selection
    internal fun initializeConfigState(initialConfigState: InitialConfigState) {
        // Only these four fields come from the initial selection; everything else keeps the
        // defaults set in init.
        sonarConfigData = sonarConfigData.copy(
            isAutoRange = initialConfigState.isAutoRange,
            isShallowWater = initialConfigState.isShallowWater,
            rangeInt = initialConfigState.rangeInt,
            powerIndex = initialConfigState.powerSettingIndex
        )
    }

    /**
     * Sizes transducer 0 and copies the names into a mutable list so later saved scans can be
     * appended. loadBathymetricHistoryData launches its own coroutine, so this returns before
     * decoding finishes; endInt is the last inclusive index to decode.
     */
    internal fun startBathymetricSession(sessionName: String, filenameList: List<String>, endInt: Int, screenWidthInPixel: Float) {
        viewModelScope.launch {
            setDataSizeNeeded(0, screenWidthInPixel)
            cachedHistoryScanFilenameList = ArrayList(filenameList)
            cachedHistoryScanFilenameList?.let {
                loadBathymetricHistoryData(sessionName, it, endInt, screenWidthInPixel)
            }
        }
    }

    /**
     * Loads history into transducers 1 and 2 from filenameList[0] and filenameList[1], so the
     * array needs at least two lists; transducer 0 is not loaded. Each load is a suspend call, so
     * mode 2 and the distance are applied only after both finish, and a distance of 0 or less
     * leaves the stored distance unchanged.
     */
    internal fun startBottomMappingSession(sessionName: String, filenameList: Array<List<String>>, distance: Float, screenWidthInPixel: Float) {
        viewModelScope.launch {
            for (i in 1..2) {
                setDataSizeNeeded(i, screenWidthInPixel)
                val historyFilenameList = filenameList[i - 1]
                if (historyFilenameList.isNotEmpty()) {
                    loadBottomMappingHistoryData(sessionName, historyFilenameList, i)
                }
            }
            sendModeIntCommand(2)
            if (distance > 0) {
                setBottomMappingDistance(distance)
            }
        }
    }

    /**
     * Waits at most one second; shutdownNow is reached only if the calling thread is interrupted
     * while waiting.
     */
    private fun shutdownAndAwaitTermination(pool: ExecutorService) {
        try {
            pool.shutdown() // Disable new tasks from being submitted
            // Wait up to a second for existing tasks to terminate
            pool.awaitTermination(1, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow()
            // Preserve interrupt status
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Throttled by SOUND_PLAY_INTERVAL: with the last sound at 10000 ms, a call at 12500 is
     * skipped (2500 is not above 3000) and one at 13001 plays. The player is created even when
     * sounds are not allowed.
     */
    fun playSoundForFish(context: Context) {
        if (soundPoolPlayer == null) {
            soundPoolPlayer = SoundPoolPlayer(context)
        }
        val allowed = context.checkIfSoundsAreAllowed()
        if (allowed) {
            val timestamp = System.currentTimeMillis()
            if (timestamp - lastFishTimestamp > SOUND_PLAY_INTERVAL) {
                lastFishTimestamp = timestamp
                soundPoolPlayer?.let {
                    it.playSoundFromAssets(context, Sound.PING)
                }
            }
        }
    }

    fun initializeSonarData(screenWidthInPixel: Float) {
        // The flag is turned on first so demo runnables started afterwards see it set; each buffer
        // is then cleared and resized to the screen width.
        toggleIsReceivingDemoData(true)
        for (transducerIndex in 0 until numOfTransducers) {
            sonarViewState.sonarDataArray[transducerIndex].clearSonarData()
            setDataSizeNeeded(transducerIndex, screenWidthInPixel)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun saveSingleBottomMappingScan(
        byteBuffer: ByteArray,
        sessionName: String,
        transducerIndex: Int,
        timestampString: String,
    ) {
        // Called by the kernel; the file write runs on viewModelScope rather than on the calling
        // thread.
        viewModelScope.launch {
            localStoreUpdater.saveSingleBottomMappingScanToFile(byteBuffer, sessionName, transducerIndex, timestampString)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun saveSingleBathymetricScan(byteBuffer: ByteArray, sessionName: String, timestampString: String) {
        // After the file is written the timestamp is appended to the cache, creating it if no
        // history session started, so reloadBathymetricHistoryScanData can find scans recorded in
        // this session.
        viewModelScope.launch {
            localStoreUpdater.saveSingleBathymetricScanToFile(byteBuffer, sessionName, timestampString)
            if (cachedHistoryScanFilenameList != null) {
                cachedHistoryScanFilenameList?.add(timestampString)
            } else {
                cachedHistoryScanFilenameList = arrayListOf(timestampString)
            }
        }
    }

    internal fun toggleIsLoadingResources(enable: Boolean) {
        isLoadingResources = enable
    }

    override fun exitScreen(reason: String) {
    }

    override fun showToast(messageRes: Int) {
        // emit suspends, so it runs in a coroutine; this lets the kernel request a toast from any
        // thread.
        viewModelScope.launch {
            _toastMessage.emit(messageRes)
        }
    }

    override fun killScreen() {
        viewModelScope.launch {
            _killScreen.emit(Unit)
        }
    }

    override fun playPingSound() {
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    override fun launchCounter() {
    }

    override fun removeCounter() {
    }

    override fun nextCounter(goNext: Boolean) {
    }

    override fun resetChannel() {
    }

    override fun updateHeaderInfo(singlePingData: SinglePingData) {
        // The read-copy-write runs under the holder lock so concurrent demo workers don't
        // interleave between reading and writing; the last caller wins, so with several
        // transducers the header shows whichever one updated most recently.
        synchronized(sonarViewStateHolder) {
            sonarViewState = sonarViewState.copy(singlePingData = singlePingData)
        }
    }

    override fun hideTemperatureDisplay() {
        // Clears only depthUnit in the current ping data and keeps every other field.
        synchronized(sonarViewStateHolder) {
            sonarViewState = sonarViewState.copy(
                singlePingData =
                    sonarViewState.singlePingData.copy(
                        depthUnit = null,
                    ),
            )
        }
    }

    override fun updateRangeIndex(rangeInt: Int) {
        // The state write is posted to viewModelScope so it happens on the main thread even when
        // the kernel calls from elsewhere.
        viewModelScope.launch {
            sonarConfigData = sonarConfigData.copy(rangeInt = rangeInt)
        }
    }

    override fun updateIsAutoRangeRunning(isRunning: Boolean) {
        isAutoRangingRunning = isRunning
    }

    override fun updateAutoRangeSelection(rangeInt: Int) {
        viewModelScope.launch {
            // The check runs when the coroutine executes; a manually chosen range is kept unless
            // auto range is selected or currently running.
            if (sonarConfigData.isAutoRange || isAutoRangingRunning) {
                sonarConfigData = sonarConfigData.copy(
                    rangeInt = rangeInt,
                )
            }
        }
    }

    override fun updateScanPanel(isOn: Boolean) {
        updateScanPanelState = isOn
    }

    override fun updatePowerSetting(powerInt: Int) {
        viewModelScope.launch {
            // Same rule as updateAutoRangeSelection: a power reported by the kernel is applied
            // only under auto range.
            if (sonarConfigData.isAutoRange || isAutoRangingRunning) {
                sonarConfigData = sonarConfigData.copy(
                    powerIndex = powerInt,
                )
            }
        }
    }

    override fun updatePreviousTransducerIndex(transducerIndex: Int) {
        previousTransducer = transducerIndex
    }

    override fun updateMinMaxDepths(minDepth: Float, maxDepth: Float) {
        // These values are later written to file by saveBottomMappingInfoToFile.
        viewModelScope.launch {
            sonarConfigData = sonarConfigData.copy(
                minDepth = minDepth,
                maxDepth = maxDepth,
            )
        }
    }

    fun processDemoData(bytesList: List<ByteArray>, routeList: List<BathymetricData>? = null) {
        // All runnables share bytesList but start at different offsets. Because each loops until
        // demo data is switched off and the pool has one thread per transducer, calling this again
        // while earlier runnables are still running queues the new ones until the old ones exit.
        for (transducerIndex in 0 until numOfTransducers) {
            val runnable = ProcessDemoRunnable(
                currentSensor = transducerIndex,
                bytesList = bytesList,
                routeList = routeList,
                isWifiSonar = isWifiConnection
            )
            executorService.execute(runnable)
        }
    }

    private fun loadBathymetricHistoryData(sessionName: String, filenameList: List<String>, endInt: Int, screenWidthInPixel: Float) {
        viewModelScope.launch {
            toggleIsLoadingResources(true)
            // async followed at once by await makes the decode sequential; the loading flag stays
            // on for its whole duration.
            val loadingThread = async { decodeBathymetricHistoryData(sessionName, filenameList, endInt, screenWidthInPixel) }
            loadingThread.await()
            updateScanPanel()
            toggleIsLoadingResources(false)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    internal suspend fun decodeBathymetricHistoryData(sessionName: String, filenameList: List<String>, endInt: Int, screenWidthInPixel: Float) {
        withContext(Dispatchers.IO) {
            var latLngIndex = 0
            val sonarDepthFinder = SonarDepthFinder()
            for (i in 0..endInt) {
                val filename = filenameList[i]
                if (filename.isNotEmpty()) {
                    val scanByteArray = localStoreUpdater.getBathymetricHistoryScanByteArrayFromFile(sessionName, filename)
                    sonarKernel.kernelCalculateForHistory(scanByteArray, screenWidthInPixel, previousTransducer, sonarDepthFinder)
                    // Coordinates are cut from the filename: for "100-5, 7.bin" the text after the
                    // first "-" is "5, 7.bin", up to the first "." gives "5, 7", which later
                    // splits into 5.0 and 7.0 (the leading character of the second part is
                    // dropped), and "100" becomes the timestamp.
                    val latLngString = filename.substring(filename.indexOf("-") + 1)
                    val finalLatLngString = latLngString.substring(0, latLngString.indexOf("."))
                    sonarViewState.sonarDataArray[previousTransducer].latLngStringList.add(finalLatLngString)
                    // Only the last scan publishes a BathymetricData, on the main thread, using
                    // the depth from the header ping data at that moment.
                    if (i == endInt) {
                        withContext(Dispatchers.Main) {
                            val latLng = finalLatLngString.split(",")
                            val newBathymetricData = BathymetricData(latLng[0].toDouble(), latLng[1].substring(1).toDouble(), sonarViewState.singlePingData.depthInMeters, filename.substringBefore("-"))
                            bathymetricData = newBathymetricData
                            latLngIndex = i
                            Timber.d("set new bathymetric data $newBathymetricData at $latLngIndex")
                        }
                    }
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    internal suspend fun loadBottomMappingHistoryData(sessionName: String, filenameList: List<String>, transducerIndex: Int) {
        withContext(Dispatchers.IO) {
            // Reads every listed file for this transducer first, then decodes them in order.
            val byteArrayList = localStoreUpdater.getBottomMappingScanByteArrayListForNames(sessionName, filenameList, transducerIndex)
            processSavedTxData(byteArrayList, transducerIndex)
        }
    }

    /**
     * Example: width 1080 with a ping width of 4 gives 270 columns for Fishing and 135 for
     * BathymetricMap or IceFishing; 1081 gives 270.25, which ceil raises to 271 so a partial
     * column still gets a ping. Fishing3D and BottomMapping use fixed counts.
     */
    internal fun setDataSizeNeeded(currentTransducer: Int, screenWidthInPixel: Float) {
        val pingWidth = getPingWidthForSpeed(connectivityType)
        //calculate dataSizeNeeded
        val dataSizeNeeded = when (sonarView) {
            SonarView.Fishing, SonarView.DirectionalCasting -> {
                screenWidthInPixel / pingWidth
            }

            SonarView.Fishing3D -> {
                200f
            }

            SonarView.BottomMapping -> {
                201f
            }

            SonarView.BathymetricMap, SonarView.IceFishing -> {
                (screenWidthInPixel / 2f) / pingWidth
            }
        }
        val pingNumberNeeded = (ceil(dataSizeNeeded.toDouble())).toFloat().roundToInt()
        sonarViewState.sonarDataArray[currentTransducer].maxSizeNeeded = pingNumberNeeded
        sonarViewState.sonarDataArray[currentTransducer].setMaxNumberOfColumns(pingNumberNeeded)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    internal suspend fun processSavedTxData(byteArrayList: List<ByteArray>, currentTransducer: Int) {
        withContext(Dispatchers.IO) {
            val currentSonarData = sonarViewState.sonarDataArray[currentTransducer]
            // The buffer is cleared before the empty check, so an empty list still leaves this
            // transducer blank.
            currentSonarData.clearSonarData()

            if (byteArrayList.isEmpty()) {
                return@withContext
            }

            val sonarDepthFinder = SonarDepthFinder()
            val sonarDeviceStatus = SonarDeviceStatus()
            for ((index, bytes) in byteArrayList.withIndex()) {
                // One SonarDepthFinder and one SonarDeviceStatus carry state from ping to ping;
                // hideTemperatureDisplay is passed as one callback and empty lambdas fill the
                // others.
                val updatedPingData = decodeSinglePingForLiveData(
                    bytes, currentSonarData, sonarDepthFinder, currentTransducer, sonarDeviceStatus,
                    false, { _, _, _ -> }, { hideTemperatureDisplay() }, {}
                )
                // Range and header are published once, after the last ping and only for transducer
                // 0, instead of once per ping.
                if (index == byteArrayList.lastIndex) {
                    // Update the UI only once after the loop completes
                    if (currentTransducer == 0) {
                        // update UI only for center transducer
                        withContext(Dispatchers.Main) {
                            sonarConfigData = sonarConfigData.copy(
                                rangeInt = updatedPingData.rangeInt,
                            )
                            sonarViewState = sonarViewState.copy(singlePingData = updatedPingData)
                        }
                    }
                }
            }
        }
    }

    // functions used for back connection between ui interactions to kernel data models
    fun updateCenterDataSize(dataSize: Float) {
        // The value is used as the screen width for transducer 0's column count.
        setDataSizeNeeded(0, dataSize)
    }

    fun sendRangeIntCommand(rangeInt: Int) {
        // The state is always updated; the kernel only gets the command in live modes, so in demo
        // mode the change stays local.
        sonarConfigData = sonarConfigData.copy(
            rangeInt = rangeInt,
        )
        if (sonarViewState.sonarMode.isLiveMode()) {
            sonarKernel.commander.requestNewRange(rangeInt)
        }
    }

    fun sendPowerIntCommand(powerInt: Int) {
        sonarConfigData = sonarConfigData.copy(
            powerIndex = powerInt,
        )
        if (sonarViewState.sonarMode.isLiveMode()) {
            sonarKernel.commander.updateNewPowerInt(powerInt)
        }
    }

    @Suppress("SameParameterValue")
    private fun sendChannelIntCommand(channelInt: Int) {
        sonarConfigData = sonarConfigData.copy(
            activeTransducer = channelInt,
        )
        if (sonarViewState.sonarMode.isLiveMode()) {
            sonarKernel.updateActiveTransducer(channelInt)
            sonarKernel.commander.requestNewSonarChannel(channelInt)
        }
    }

    fun sendModeIntCommand(modeInt: Int) {
        sonarConfigData = sonarConfigData.copy(
            modeInt = modeInt,
        )
        if (sonarViewState.sonarMode.isLiveMode()) {
            sonarKernel.commander.requestNewTransducerMode(modeInt)
        }
    }

    fun rotateDirectionalFrontPosition() {
        // Cycles 0 → 1 → 2 → 3 → 0; changeDirectionForDirectionalView uses this value to remap
        // touched directions.
        val nextPosition = if (sonarConfigData.directionalFrontPosition == 3) {
            0
        } else {
            sonarConfigData.directionalFrontPosition + 1
        }
        sonarConfigData = sonarConfigData.copy(
            directionalFrontPosition = nextPosition
        )
    }

    fun triggerStartDrawing(enable: Boolean) {
        sonarConfigData = sonarConfigData.copy(
            startDrawing = enable,
        )
    }

    fun triggerIsAutoRange(enable: Boolean) {
        sonarConfigData = sonarConfigData.copy(
            isAutoRange = enable,
        )
        if (sonarViewState.sonarMode.isLiveMode()) {
            sonarKernel.commander.triggerIsAutoRanging(enable)
        }
    }

    fun triggerIsShallowWater(enable: Boolean) {
        // Unlike range and power, no kernel command is sent for this setting here.
        sonarConfigData = sonarConfigData.copy(
            isShallowWater = enable,
        )
        sonarViewState.sonarMode.isLiveMode()
    }

    fun toggleRecordingOn(isRecordingOn: Boolean) {
        sonarKernel.triggerIsRecordingOn(isRecordingOn)
    }

    fun reloadBathymetricHistoryScanData(timestampString: String, screenWidthInPixel: Float) {
        // Returns when no history has been cached. indexOf gives -1 for an unknown timestamp,
        // which max clamps to 0, so only the first scan is decoded; the session is always
        // mappingSessionName.
        val filenameList = cachedHistoryScanFilenameList ?: return
        val index = max(filenameList.indexOf(timestampString), 0)
        loadBathymetricHistoryData(mappingSessionName, filenameList, index, screenWidthInPixel)
    }

    fun changeSonarMode(sonarMode: SonarMode) {
        // isWifiConnection was fixed in init and is not recomputed from the new mode.
        synchronized(sonarViewStateHolder) {
            sonarViewState = sonarViewState.copy(sonarMode = sonarMode)
        }
    }

    fun toggleSonarStreaming(isOn: Boolean) {
        // The loading flag is set synchronously, before the coroutine starts.
        toggleIsLoadingResources(true)
        viewModelScope.launch {
            toggleSonarStreaming(isOn, this@SonarViewViewModel)
        }
    }

    fun toggleIsReceivingDemoData(isOn: Boolean) {
        // Each ProcessDemoRunnable checks this flag every frame and leaves its loop once it is
        // false.
        synchronized(sonarViewStateHolder) {
            sonarViewState = sonarViewState.copy(shouldReceivingDemoData = isOn)
        }
    }
    // end functions used for back connection between ui interactions to kernel data models

    fun setBottomMappingDistance(distance: Float) {
        sonarConfigData = sonarConfigData.copy(
            bottomMappingDistanceInMeters = distance,
        )
    }

    internal fun saveBottomMappingInfoToFile(distance: Float) {
        viewModelScope.launch {
            // minDepth and maxDepth are read when the coroutine runs, and the location is saved
            // only if one has been received.
            localStoreUpdater.saveBottomMappingDistanceToFile(mappingSessionName, distance)
            localStoreUpdater.saveBottomMappingMinMaxDepthsToFile(mappingSessionName, sonarConfigData.minDepth, sonarConfigData.maxDepth)
            currentLocation?.let {
                localStoreUpdater.saveBottomMappingLatLngToFile(mappingSessionName, it.latitude, it.longitude)
            }
        }
    }

    internal fun deleteBottomMappingFolder() {
        viewModelScope.launch {
            // Deletes this session's bottom-mapping history by session name.
            localStoreUpdater.deleteHistorySessionsInFile(MappingHistoryType.BOTTOM_MAPPING, listOf(mappingSessionName))
        }
    }

    // functions called from UI
    fun changeDirectionalActiveTransducer(normalizedX: Float, normalizedY: Float) {
        // x, y are normalized coordinator of press point
        if (!isAutoRangingRunning) {
            // Touches are ignored while auto ranging runs. A horizontal band |y| < 0.35 picks 0
            // inside a circle of radius 0.35, else 1 on the left or 2 on the right; otherwise a
            // vertical band |x| < 0.35 picks 3 above or 4 below. Touches outside both bands do
            // nothing, and mode 5 is switched to mode 1 first.
            if (normalizedY < 0.35f && normalizedY > -0.35f) {
                // manipulation for 90 to 270 sub views
                if (sonarConfigData.modeInt == 5) {
                    // cone mode to split mode for side transducer arcs
                    sendModeIntCommand(1)
                }
                when {
                    // Example: (0.1, 0.2) gives sqrt(0.1225 − 0.04) ≈ 0.287, and |0.1| < 0.287
                    // selects transducer 0; (−0.5, 0.1) falls outside the circle and selects 1.
                    normalizedX < sqrt((0.35f * 0.35f - normalizedY * normalizedY).toDouble())
                            && normalizedX > -sqrt((0.35f * 0.35f - normalizedY * normalizedY).toDouble()) -> {
                        // select the center transducer 0
                        changeDirectionForDirectionalView(0)
                    }

                    normalizedX < 0 -> {
                        // the left split mode
                        changeDirectionForDirectionalView(1)
                    }

                    else -> {
                        // the right split mode
                        changeDirectionForDirectionalView(2)
                    }
                }
            } else if (normalizedX < 0.35f && normalizedX > -0.35f) {
                // manipulation for 180 big arc
                if (sonarConfigData.modeInt == 5) {
                    // more than left and right split as a cone mode
                    sendModeIntCommand(1)
                }
                // Example: (0.1, 0.6) misses the horizontal band, lands in the vertical one and
                // selects 3.
                if (normalizedY > 0) {
                    changeDirectionForDirectionalView(3)
                } else {
                    changeDirectionForDirectionalView(4)
                }
            }
        }
    }

    // remap the touched direction to a transducer index for the current front position
    private fun changeDirectionForDirectionalView(transducerIndex: Int) {
        // Remaps a touched direction for the current front position; position 0 and index 0 are
        // never remapped. Example: with front position 2, a touch on 4 becomes 3, 3 becomes 4, 2
        // becomes 1 and 1 becomes 2.
        var newTransducerIndex = transducerIndex
        when (sonarConfigData.directionalFrontPosition) {
            1 -> {
                when (newTransducerIndex) {
                    4 -> {
                        newTransducerIndex = 1
                    }

                    3 -> {
                        newTransducerIndex = 4
                    }

                    2 -> {
                        newTransducerIndex = 2
                    }

                    1 -> {
                        newTransducerIndex = 3
                    }
                }
            }

            2 -> {
                when (newTransducerIndex) {
                    4 -> {
                        newTransducerIndex = 3
                    }

                    3 -> {
                        newTransducerIndex = 4
                    }

                    2 -> {
                        newTransducerIndex = 1
                    }

                    1 -> {
                        newTransducerIndex = 2
                    }
                }
            }

            3 -> {
                when (newTransducerIndex) {
                    4 -> {
                        newTransducerIndex = 2
                    }

                    3 -> {
                        newTransducerIndex = 3
                    }

                    2 -> {
                        newTransducerIndex = 1
                    }

                    1 -> {
                        newTransducerIndex = 4
                    }
                }
            }
        }
        updateActiveTransducerAndModeInt(newTransducerIndex)
    }

    private fun updateActiveTransducerAndModeInt(direction: Int) {
        // Re-selecting the active transducer does nothing. An index beyond the array shows a toast
        // instead: in Fishing, lastIndex is 0, so touching 1 to 4 only toasts. Otherwise the
        // channel is sent only in mode 1, which the touch handler switches to from mode 5.
        if (sonarConfigData.activeTransducer == direction) {
            return
        } else {
            if (direction > sonarViewState.sonarDataArray.lastIndex) {
                // transducer not available, no action required
                showToast(R.string.sonar_transducer_not_active)
                return
            } else {
                // transducer is available
                if (sonarConfigData.modeInt == 1) {
                    // if transducer mode, send command right away
                    sendChannelIntCommand(direction)
                }
            }
        }
    }
    // end functions called from UI

    // inner classes
    /**
     * A runnable, used by executor service to parse demo tx data
     * @property currentSensor the current board index
     * @property bytesList the array of byte arrays to be parsed
     * @property routeList the bathymetric list to add
     * @property isWifiSonar the flag to indicate if it is a Wifi Sonar
     * @property versionString the detected firmware version
     */
    inner class ProcessDemoRunnable(
        private val currentSensor: Int,
        private val bytesList: List<ByteArray>,
        private val routeList: List<BathymetricData>?,
        private val isWifiSonar: Boolean,
    ) : Runnable {
        /**
         * Each runnable owns its depth finder, so parallel transducers never share decoding state.
         */
        private val sonarDepthFinder = SonarDepthFinder()
        private var isBathymetricRouteEnd = false
        /**
         * Start offsets into the shared recording make each transducer show a different part of
         * it; if the list is shorter than the offset, e.g. 50 entries for sensor 1 starting at 80,
         * the loop never runs and the buffer is just cleared.
         */
        private var index = when (currentSensor) {
            0 -> 0
            1 -> 80
            2 -> 120
            3 -> 140
            4 -> 60
            else -> 0
        }

        private var latLngIndex = 0
        private var versionString = ""

        /**
         * Runs until the demo flag is switched off, because the index wraps back to 0 at the end
         * of the list; the break on that flag is the loop's only normal exit.
         */
        override fun run() {
            if (bytesList.isEmpty()) return

            val currentSonarData = sonarViewState.sonarDataArray[currentSensor]
            currentSonarData.clearSonarData()
            sonarDepthFinder.resetData()
            var demoRotationIndex = 0

            while (index < bytesList.size) {
                if (sonarViewState.shouldReceivingDemoData) {
                    // Retrieve next byte array to be parsed from index
                    val byte = bytesList[index]
                    // Reads bytes 21 to 23 of a ping as text and accepts them only if they are all
                    // digits, so each ping must be at least 24 bytes long while detection is
                    // pending; after any runnable succeeds, later pings pass an empty version.
                    versionString = if (isWifiSonar && !isFirmwareVersionDetected) {
                        String(byteArrayOf(byte[21], byte[22], byte[23]), Charsets.UTF_8)
                            .takeIf { it.isNotEmpty() && TextUtils.isDigitsOnly(it) }
                            ?.also { isFirmwareVersionDetected = true }
                            ?: ""
                    } else {
                        ""
                    }
                    val singlePingData = decodeSinglePingForDemo(
                        txBuffer = byte,
                        sonarData = currentSonarData,
                        sonarDepthFinder = sonarDepthFinder,
                        currentSensor = currentSensor,
                        testingIndex = demoRotationIndex,
                        versionString = versionString,
                        isWifiSonar = isWifiSonar,
                        isFor3DBottom = sonarView == SonarView.Fishing3D || sonarView == SonarView.BottomMapping,
                    )

                    // The range is written to state on the main thread only when the decoded ping
                    // reports a different value.
                    if (sonarConfigData.rangeInt != singlePingData.rangeInt) {
                        viewModelScope.launch {
                            sonarConfigData = sonarConfigData.copy(rangeInt = singlePingData.rangeInt)
                        }
                    }

                    updateHeaderInfo(singlePingData)
                    // Only the center transducer refreshes the scan panel, once per frame.
                    if (currentSensor == 0) {
                        // this is for center transducer only
                        updateScanPanel()
                    }
                    // 80 ms per frame gives about 12.5 pings a second over wifi; other connections
                    // wait 200 ms.
                    val frameRate = if (isWifiConnection) 80L else 200L
                    Thread.sleep(frameRate)

                    demoRotationIndex++
                    routeList?.let {
                        // The route advances whenever the index is a multiple of 100, so sensor 1,
                        // starting at 80, moves first after 20 pings; once the route is used up it
                        // never restarts, even when the recording replays.
                        if (index % 100 == 0 && !isBathymetricRouteEnd) {
                            // update location signal
                            if (latLngIndex < it.size) {
                                bathymetricData = it[latLngIndex]
                                latLngIndex++
                            } else {
                                Timber.d("Bathymetric demo end")
                                isBathymetricRouteEnd = true
                            }
                        }
                    }
                    // Wrapping to 0 replays the recording from its start rather than from this
                    // sensor's offset.
                    index++
                    if (index == bytesList.size) {
                        // check in order to replay the scan from start
                        index = 0
                    }
                } else {
                    break
                }
            }
        }
    }
    // end inner classes
}
