package com.velnevel.fishhunter.core.service

import com.velnevel.fishhunter.core.utils.DateTimeUtils
import com.velnevel.fishhunter.data.BathymetricData
import com.velnevel.fishhunter.data.BottomMapInfo
import com.velnevel.fishhunter.data.SonarMetricsEvent
import com.velnevel.fishhunter.feature.sonar.mappinghistory.MappingHistoryType
import com.google.android.gms.maps.model.LatLng
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wraps RawDataFilesLoader so that every file call runs on Dispatchers.IO, letting callers suspend
 * from the main thread without blocking it.
 */
class LocalStoreUpdater @Inject constructor(
    private val rawDataFilesLoader: RawDataFilesLoader
) {

    //Function for getting the demo scan from file for DemoMode Test
    suspend fun getDemoScanFilesForTest() : ArrayList<ByteArray> {
        return withContext(Dispatchers.IO) {
            rawDataFilesLoader.getDemoScanByteArrayList(false)
        }
    }

    //Range index and Pulse width are currently not stored anywhere
    suspend fun saveRangeScaleInDataStore(rangeInt: Int, pulseWidth:Int) {
        withContext(Dispatchers.IO) {
        }
    }

    //Function for building a new SonarDB Row Entry
    suspend fun saveSingleSonarMetricsRowInDataStore(
        sonarItem: String,
        sonarValue: Float,
        sonarStatus: String,
        sonarMacAddress: String
    ): SonarMetricsEvent {
        return withContext(Dispatchers.IO) {
            val macAddressColonsRemoved: String
            if (sonarMacAddress.isNotEmpty()) {
                macAddressColonsRemoved =  sonarMacAddress
                    .replace(":", "")
            } else {
                // Same length as a colon-stripped six-byte address, so every row carries a
                // 12-character key; "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
                macAddressColonsRemoved = "AAAAAAAAAAAA" //Placeholder Mac Address when none is known
            }

            val utcTimeStamp = DateTimeUtils.getCurrentTimestamp() / 1000  //UTC Timestamp in seconds
            // This only builds and returns the row; nothing here persists it. The duration starts
            // at 0 for the caller to fill in.
            val newSonarMetricsDBRow = SonarMetricsEvent(
                sonarMacAddress = macAddressColonsRemoved,
                creationTimestamp = utcTimeStamp,
                sonarItem = sonarItem,
                sonarStatus = sonarStatus,
                sonarValue = sonarValue
            )
            return@withContext newSonarMetricsDBRow
        }
    }

    //Function for saving a single Depth Map Mapping Scan file
    suspend fun saveSingleBottomMappingScanToFile(
        byteBuffer: ByteArray,
        sessionName: String,
        transducerIndex: Int,
        timestampString: String
    ) {
        withContext(Dispatchers.IO) {
            //Get the corresponding Transducer string name from the index.
            val transducerString = when(transducerIndex) {
                0 -> {
                    "Centre"
                }
                1 -> {
                    "Left"
                }
                2 -> {
                    "Right"
                }
                else -> {
                    //Unknown transducer index, nothing is saved.
                    return@withContext
                }
            }

            //Then save the scan byteArray to the relevant dir under the timestamp name
            val dirStorePath = "data/BottomMappingDataStore/$sessionName/$transducerString/"
            rawDataFilesLoader.saveSinglePingScan(byteBuffer, dirStorePath, timestampString)
        }
    }

    //Function for saving a single Contour Mapping Scan file
    suspend fun saveSingleBathymetricScanToFile(
        byteBuffer: ByteArray,
        sessionName: String,
        timestampString: String
    ) {
        withContext(Dispatchers.IO) {

            //Then save the scan byteArray to the relevant dir under the timestamp name
            val dirStorePath = "data/ContourMappingDataStore/$sessionName"
            rawDataFilesLoader.saveSinglePingScan(byteBuffer, dirStorePath, timestampString)
        }
    }

    //Function to save Bathymetric data to a File
    suspend fun saveBathymetricDataToFile(
        bathymetricData: BathymetricData,
        sessionName: String
    ) {
        withContext(Dispatchers.IO) {
            rawDataFilesLoader.saveBathymetricRouteData(
                bathymetricData = bathymetricData,
                sessionName = sessionName
            )
        }
    }

    //Returns the Bathymetric Session names in order
    suspend fun getBathymetricSessionNamesFromFile() : List<String> {
        return withContext(Dispatchers.IO) {
            // The loader decides the ordering; this only moves the call onto the IO dispatcher.
            return@withContext rawDataFilesLoader.getBathymetricMapHistorySessionNameInOrder()
        }
    }

    //Function for loading the starting Latitude Longitude of a Bathymetry session
    suspend fun getBathymetricSessionStartLocationFromFile(
        sessionName: String
    ) : LatLng?  {
        return withContext(Dispatchers.IO) {
            val bathymetricRouteDataList =rawDataFilesLoader.getBathymetricRouteArrayList(sessionName)
            // The first route point is taken as the session start; a session with no route points
            // yields null rather than a default location.
            return@withContext if (bathymetricRouteDataList.isNotEmpty()) {
                LatLng(
                    bathymetricRouteDataList[0].lat,
                    bathymetricRouteDataList[0].lng
                )
            } else {
                null
            }
        }
    }

    //Returns the Depth Map Session Information in order
    suspend fun getBottomMappingSessionInfoFromFile(): List<BottomMapInfo> {
        return withContext(Dispatchers.IO) {
            return@withContext rawDataFilesLoader.getBottomMappingHistorySessionInfoInOrder()
        }
    }

    //Function for saving the distance travelled value of a Depth Map
    suspend fun saveBottomMappingDistanceToFile(
        sessionName: String,
        distance: Float
    ) {
        withContext(Dispatchers.IO) {
            rawDataFilesLoader.saveBottomMappingDistanceData(
                sessionName = sessionName,
                distance = distance
            )
        }
    }

    //Function for saving the min and max Depth values of a Depth Map Mapping Session
    suspend fun saveBottomMappingMinMaxDepthsToFile(
        sessionName: String,
        minDepth: Float,
        maxDepth: Float
    ) {
        withContext(Dispatchers.IO) {
            rawDataFilesLoader.saveBottomMappingMinMaxDepthsData(
                sessionName = sessionName,
                minDepth = minDepth,
                maxDepth = maxDepth
            )
        }
    }

    //Function for saving a single lat lng location of a Depth Map Mapping Session
    suspend fun saveBottomMappingLatLngToFile(
        sessionName: String,
        lat: Double,
        lng: Double
    ) {
        withContext(Dispatchers.IO) {
            rawDataFilesLoader.saveBottomMappingLocationData(
                sessionName = sessionName,
                lat = lat,
                lng = lng
            )
        }
    }

    //Removes the given sessions' directories; always returns true
    suspend fun deleteHistorySessionsInFile(
        historyType: MappingHistoryType,
        sessionsToBeDelete: List<String>
    ) : Boolean {
        return withContext(Dispatchers.IO) {
            // These roots must match the ones the save methods write to, or deletion misses the
            // session. The when is exhaustive over the enum, so a new history type will not
            // compile until it is mapped here.
            val dataStoreLocation = when(historyType) {
                MappingHistoryType.BOTTOM_MAPPING -> {
                    "data/BottomMappingDataStore/"
                }
                MappingHistoryType.BATHYMETRIC_MAP -> {
                    "data/ContourMappingDataStore/"
                }
            }

            //Delete each selected mapping session
            sessionsToBeDelete.forEach { sessionDir ->
                rawDataFilesLoader.deleteHistorySessionDirectory(
                    dataStoreLocation,
                    sessionDir
                )
            }

            return@withContext true
        }
    }

    //Function for getting and returning a list of byteArrays of scan files at the selected sessionName from a list of names.
    suspend fun getBathymetricScanByteArrayListForNames(
        sessionName: String,
        filenames: List<String>
    ) : List<ByteArray> {
        return withContext(Dispatchers.IO) {
            return@withContext rawDataFilesLoader.getBathymetricScanByteArrayList(
                sessionName = sessionName,
                filenames = filenames
            )
        }
    }

    //Function for getting and returning the byteArray of one scan file of the selected bathymetric sessionName
    suspend fun getBathymetricHistoryScanByteArrayFromFile(sessionName: String, filename: String): ByteArray =
        getBathymetricScanByteArrayListForNames(sessionName, listOf(filename)).first()

    //Function for getting and returning a list of byteArrays of scan files at the selected sessionName from a list of names and a transducer
    suspend fun getBottomMappingScanByteArrayListForNames(
        sessionName: String,
        filenames: List<String>,
        transducerIndex: Int
    ) : List<ByteArray> {
        return withContext(Dispatchers.IO) {
            return@withContext rawDataFilesLoader.getBottomMappingScanByteArrayList(
                sessionName = sessionName,
                filenames = filenames,
                transducerIndex = transducerIndex
            )
        }
    }

    //Function for saving a single raw sonar scan file
    suspend fun saveSingleScanToFile(
        byteBuffer: ByteArray,
        timestampString: String
    ) {
        withContext(Dispatchers.IO) {
            rawDataFilesLoader.saveSinglePingScan(
                byteBuffer = byteBuffer,
                directoryPath = "data/RawSonarDataStore/",
                timestampString = timestampString
            )
        }
    }

}
