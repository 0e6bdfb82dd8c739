/*
 * Stores and loads sonar session data on disk: raw scan byte files with the .rsd suffix, a
 * tab-separated route file for each bathymetric session, and three one-line text files holding a
 * bottom-mapping session's distance, min/max depths and centre location. Every on-disk path goes
 * through getSonarViewCacheDirectory, which picks the external files directory when external
 * storage is mounted, otherwise the cache directory, and creates the folder. The save methods
 * write the text formats that the load methods parse back. The history listing methods keep only
 * digit-named session folders and delete the others. Readers mostly catch IO errors and return an
 * empty list, 0f or null instead.
 */
package com.velnevel.fishhunter.core.service

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import com.velnevel.fishhunter.data.BathymetricData
import com.velnevel.fishhunter.data.BottomMapInfo
import com.google.android.gms.maps.model.LatLng
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Injected with the application context, so the assets, external files directory and cache
 * directory it uses are the app-wide ones.
 */
class RawDataFilesLoader @Inject constructor(@ApplicationContext private val context: Context) {
    /**
     * The paths are relative. Asset paths go to the asset manager, and cache paths go through
     * getSonarViewCacheDirectory. Directory paths end in a slash because callers append session
     * names and filenames to them by string concatenation.
     */
    companion object {
        const val FISHING_DEMO_ASSET_PATH = "Demo/Fishing/"
        const val ICEFISHING_DEMO_ASSET_PATH = "Demo/IceFishing/"
        const val RAW_DATA_CACHE_PATH = "data/RawSonarDataStore/"
        /**
         * The suffix is added when a scan is saved and stripped when scans are listed, so callers
         * work with bare timestamp names.
         */
        const val RAW_DATA_FILE_SUFFIX = ".rsd"
        const val BATHYMETRIC_DEMO_ROUTE_FILE = "Demo/BathymetricData/pathFile"
        const val BATHYMETRIC_MAP_CACHE_PATH = "data/ContourMappingDataStore/"
        const val BATHYMETRIC_PATH_CACHE_FILENAME = "pathFile"
        const val BOTTOM_MAPPING_CACHE_PATH = "data/BottomMappingDataStore/"
        /**
         * These are the sub directories for the three transducers:
         * getBottomMappingScanByteArrayList maps index 0 to Left, 1 to Centre and any other index
         * to Right.
         */
        const val BOTTOM_MAP_CENTER_SUB_PATH_NAME = "Centre"
        const val BOTTOM_MAP_LEFT_SUB_PATH_NAME = "Left"
        const val BOTTOM_MAP_RIGHT_SUB_PATH_NAME = "Right"

        /**
         * Each of these files holds one line per bottom-mapping session. It is written with
         * writeText, so a new save replaces the old value.
         */
        const val BOTTOM_MAP_DISTANCE_CACHE_FILENAME = "distanceFile"
        const val BOTTOM_MAP_LOCATION_CACHE_FILENAME = "locationFile"
        const val BOTTOM_MAP_DEPTHS_CACHE_FILENAME = "depthFile"
    }

    /**
     * Read once at construction, but used only when external storage reports mounted at the time
     * of the call.
     */
    private val appExternalDir: File? = context.getExternalFilesDir(null)

    /**
     * Retrieve demo scans' data from the local assets.
     */
    suspend fun getDemoScanByteArrayList(isIceFishingMode: Boolean) = withContext(Dispatchers.IO) {
        // Buffers are added in sorted filename order, so element i of the result is the i-th demo
        // scan.
        val returnDataList = arrayListOf<ByteArray>()

        val scanAssetPath = if (isIceFishingMode) ICEFISHING_DEMO_ASSET_PATH else FISHING_DEMO_ASSET_PATH

        try {
            // A null listing gives an empty list. If an exception occurs part-way, the scans
            // already read stay in the returned list.
            val fileList = context.assets.list(scanAssetPath) ?: return@withContext returnDataList
            fileList.sort() // Sort the filenames to get sequenced scan files and their sequenced scan data sets

            for (filename in fileList) {
                context.assets.open("$scanAssetPath$filename").use { inputStream ->
                    val size = inputStream.available()
                    val buffer = ByteArray(size)
                    inputStream.read(buffer, 0, size)  // Fill the buffer
                    returnDataList.add(buffer)
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return@withContext returnDataList
    }

    /**
     * Retrieve the session's scans' data from the cache directory.
     */
    suspend fun getBathymetricScanByteArrayList(sessionName: String, filenames: List<String>) = withContext(Dispatchers.IO) {
        // The filenames are bare names, as returned by getScanFilenamesInOrder. The suffix is
        // added here, and the result keeps the order of the filenames, without any missing files.
        val returnDataList = arrayListOf<ByteArray>()

        try {
            val scanAssetPath = getSonarViewCacheDirectory("$BATHYMETRIC_MAP_CACHE_PATH$sessionName/")
            filenames.forEach { filename ->
                val file = File(scanAssetPath, "$filename$RAW_DATA_FILE_SUFFIX")
                // A missing file is skipped, so the scans after it are still read.
                if (!file.exists()) return@forEach
                val size: Int = file.length().toInt()
                val buffer = ByteArray(size)
                FileInputStream(file).use { inputStream ->
                    inputStream.read(buffer, 0, size)  // Fill the buffer
                    inputStream.close()
                    returnDataList.add(buffer)
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return@withContext returnDataList
    }

    /**
     * Retrieve demo route's data from the local assets.
     */
    suspend fun getBathymetricDemoRouteArrayList() = withContext(Dispatchers.IO) {
        try {
            // The demo route uses the same parser as saved routes, so the asset must follow the
            // line format that saveBathymetricRouteData writes.
            return@withContext readBathymetricPathData(context.assets.open(BATHYMETRIC_DEMO_ROUTE_FILE))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return@withContext listOf<BathymetricData>()
    }

    /**
     * Retrieve the session's route data from the cache directory.
     */
    suspend fun getBathymetricRouteArrayList(sessionName: String) = withContext(Dispatchers.IO) {
        try {
            val sessionDirectory = getSonarViewCacheDirectory("$BATHYMETRIC_MAP_CACHE_PATH$sessionName/")
            val pathFile = File(sessionDirectory, BATHYMETRIC_PATH_CACHE_FILENAME)
            // A session that never saved a route point has no pathFile. FileInputStream then
            // throws FileNotFoundException, and the method returns an empty list.
            return@withContext readBathymetricPathData(FileInputStream(pathFile))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return@withContext listOf<BathymetricData>()
    }

    /**
     * The method takes ownership of the stream: use closes it when reading ends, including when a
     * parse exception is thrown.
     */
    internal fun readBathymetricPathData(inputStream: InputStream): ArrayList<BathymetricData> {
        val returnDataRouteList = arrayListOf<BathymetricData>()

        inputStream.use {
            val reader = BufferedReader(InputStreamReader(inputStream))

            var line = reader.readLine()
            while (line != null) {
                // Example: "45.1\t-73.5\t12.3\t1700" gives latitude 45.1, longitude -73.5, depth
                // 12.3f and the timestamp "1700", kept as text. Fields after the fourth are
                // ignored.
                val data = line.split("\t".toRegex())
                // Each line needs at least four tab-separated fields: latitude, longitude, depth,
                // timestamp. A short line is skipped; a non-numeric line throws, and callers here
                // catch only IO exceptions.
                if (data.size >= 4) returnDataRouteList.add(BathymetricData(data[0].toDouble(), data[1].toDouble(), data[2].toFloat(), data[3]))
                line = reader.readLine() // read next line
            }
        }
        return returnDataRouteList
    }

    /**
     * Appends rather than rewrites, so calling it once per point builds the route in call order.
     * The session directory and the file are created on first use.
     */
    suspend fun saveBathymetricRouteData(bathymetricData: BathymetricData, sessionName: String) = withContext(Dispatchers.IO) {
        val sessionDirectory = getSonarViewCacheDirectory("$BATHYMETRIC_MAP_CACHE_PATH$sessionName/")
        // Destructuring takes the first four components of BathymetricData in declaration order,
        // which must match the constructor argument order that readBathymetricPathData uses.
        val (latitude, longitude, depth, timestamp) = bathymetricData
        // One tab separated line per route point, in the order read by readBathymetricPathData
        File(sessionDirectory, BATHYMETRIC_PATH_CACHE_FILENAME).appendText("$latitude\t$longitude\t$depth\t$timestamp\n")
    }

    /**
     * directoryPath is relative to the root chosen by getSonarViewCacheDirectory. The timestamp
     * string becomes the file name, so saving twice with the same timestamp overwrites the earlier
     * scan.
     */
    suspend fun saveSinglePingScan(byteBuffer: ByteArray, directoryPath: String, timestampString: String) = withContext(Dispatchers.IO) {
        val directory = getSonarViewCacheDirectory(directoryPath)
        File(directory, "$timestampString$RAW_DATA_FILE_SUFFIX").writeBytes(byteBuffer)
    }

    /**
     * Session folders must have digit-only names. For example, "1700" and "0042" are kept and
     * "tmp" is deleted. Plain files in the folder are neither listed nor deleted.
     */
    suspend fun getBathymetricMapHistorySessionNameInOrder() = withContext(Dispatchers.IO) {
        val directory = getSonarViewCacheDirectory(BATHYMETRIC_MAP_CACHE_PATH)
        val sessionNameList = directory.list()?.filter { historyFile ->
            File(directory, historyFile).isDirectory
        } ?: listOf()
        val returnList = arrayListOf<String>()
        sessionNameList.forEach { sessionName ->
            if (TextUtils.isDigitsOnly(sessionName)) {
                returnList.add(sessionName)
            } else {
                // delete non-number directories from the history list
                deleteHistorySessionDirectory(BATHYMETRIC_MAP_CACHE_PATH, sessionName)
            }
        }
        // The sort is by string, so "9" comes after "10". Names of equal length sort in numeric
        // order.
        return@withContext returnList.sorted()
    }

    /**
     * Returns the path of the distance file inside the session folder. Only the history root is
     * created, not the session folder.
     */
    fun getBottomMappingSessionDirectory(sessionName: String): File {
        val historyDirectory = getSonarViewCacheDirectory(BOTTOM_MAPPING_CACHE_PATH)
        return File(historyDirectory, "$sessionName/$BOTTOM_MAP_DISTANCE_CACHE_FILENAME")
    }

    /**
     * Sessions are visited in sorted name order, so the returned list keeps that order.
     */
    suspend fun getBottomMappingHistorySessionInfoInOrder() = withContext(Dispatchers.IO) {
        val historyDirectory = getSonarViewCacheDirectory(BOTTOM_MAPPING_CACHE_PATH)
        val sessionNameList = historyDirectory.list()?.filter { sessionName ->
            File(historyDirectory, sessionName).isDirectory
        } ?: listOf()
        val returnHistoryList = arrayListOf<BottomMapInfo>()
        sessionNameList.sorted().forEach { sessionName ->
            if (TextUtils.isDigitsOnly(sessionName)) {
                // The three files are read concurrently as children of this coroutine. Distance
                // and depths are awaited first because they decide whether the session is kept.
                val distance = async { getDistanceFromBottomMappingFile(File(historyDirectory, "$sessionName/$BOTTOM_MAP_DISTANCE_CACHE_FILENAME")) }
                val depths = async { getDepthsFromBottomMappingFile(File(historyDirectory, "$sessionName/$BOTTOM_MAP_DEPTHS_CACHE_FILENAME")) }
                val center = async { getLatLngFromBottomMappingFile(File(historyDirectory, "$sessionName/$BOTTOM_MAP_LOCATION_CACHE_FILENAME")) }
                val distanceFloat = distance.await()
                val depth = depths.await()

                // delete the empty directories from the bottom mapping history list
                if (distanceFloat > 0f && depth != null) {
                    val latLngList = center.await()
                    returnHistoryList.add(BottomMapInfo(sessionName, distanceFloat, depth, latLngList))
                } else {
                    deleteHistorySessionDirectory(BOTTOM_MAPPING_CACHE_PATH, sessionName)
                }
            } else {
                // delete non-number directories from the history list.
                deleteHistorySessionDirectory(BOTTOM_MAPPING_CACHE_PATH, sessionName)
            }
        }
        return@withContext returnHistoryList
    }

    /**
     * Deletes the whole session folder, including every transducer sub directory. A missing folder
     * is only logged; nothing is thrown to the caller.
     */
    suspend fun deleteHistorySessionDirectory(directoryPath: String, sessionName: String) = withContext(Dispatchers.IO) {
        val historyDirectory = getSonarViewCacheDirectory(directoryPath)
        val targetDirectory = File(historyDirectory, sessionName)

        if (targetDirectory.exists()) {
            targetDirectory.deleteRecursively()
        } else {
            Timber.e(IllegalStateException("History session directory (${targetDirectory.absolutePath}) doesn't exist"))
        }
    }

    /**
     * Lists only the .rsd files in the folder and strips the suffix. Names are sorted as strings,
     * so timestamps of equal length come back in time order. A folder that cannot be listed gives
     * an empty list.
     */
    suspend fun getScanFilenamesInOrder(directoryPath: String) = withContext(Dispatchers.IO) {
        val directory = getSonarViewCacheDirectory(directoryPath)
        directory.list()?.filter { filename ->
            filename.endsWith(RAW_DATA_FILE_SUFFIX)
        }?.map { filename ->
            filename.removeSuffix(RAW_DATA_FILE_SUFFIX)
        }?.sorted() ?: listOf()
    }

    /**
     * The file holds one number written by saveBottomMappingDistanceData. readFile adds a trailing
     * newline, which trim removes. A missing file or unparsable text gives 0f, and the history
     * listing treats 0f as an empty session.
     */
    suspend fun getDistanceFromBottomMappingFile(pathFile: File): Float = withContext(Dispatchers.IO) {
        try {
            return@withContext readFile(pathFile.absolutePath).trim().toFloat()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        return@withContext 0f
    }

    private suspend fun getLatLngFromBottomMappingFile(pathFile: File): LatLng? = withContext(Dispatchers.IO) {
        try {
            // Expects "lat\tlng" as written by saveBottomMappingLocationData. Fewer than two
            // fields throw IndexOutOfBoundsException, and the method returns null.
            val data = readFile(pathFile.absolutePath).trim().split("\t")
            return@withContext LatLng(data[0].toDouble(), data[1].toDouble())
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
        return@withContext null
    }

    private suspend fun getDepthsFromBottomMappingFile(pathFile: File): Pair<Float, Float>? = withContext(Dispatchers.IO) {
        try {
            // Expects min depth then max depth. For example, "2.5\t18.0" gives Pair(2.5f, 18.0f),
            // and "2.5" alone gives null.
            val data = readFile(pathFile.absolutePath).trim().split("\t")
            return@withContext Pair(data[0].toFloat(), data[1].toFloat())
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
        return@withContext null
    }

    /**
     * transducerIndex only selects the sub directory; otherwise this reads scans the same way as
     * getBathymetricScanByteArrayList.
     */
    suspend fun getBottomMappingScanByteArrayList(sessionName: String, filenames: List<String>, transducerIndex: Int) = withContext(Dispatchers.IO) {
        val returnDataList = arrayListOf<ByteArray>()

        // Each transducer keeps its scans in its own sub directory
        val subPathName = when (transducerIndex) {
            0 -> BOTTOM_MAP_LEFT_SUB_PATH_NAME
            1 -> BOTTOM_MAP_CENTER_SUB_PATH_NAME
            else -> BOTTOM_MAP_RIGHT_SUB_PATH_NAME
        }

        try {
            // getSonarViewCacheDirectory creates the session and sub directory if they are absent.
            // When none of the named files exist, the result is an empty list.
            val scanPath = getSonarViewCacheDirectory("$BOTTOM_MAPPING_CACHE_PATH$sessionName/$subPathName/")
            filenames.forEach { filename ->
                val file = File(scanPath, "$filename$RAW_DATA_FILE_SUFFIX")
                // As in the bathymetric loader, a missing file is skipped.
                if (!file.exists()) return@forEach
                val size: Int = file.length().toInt()
                val buffer = ByteArray(size)
                FileInputStream(file).use { inputStream ->
                    inputStream.read(buffer, 0, size)  // Fill the buffer
                    returnDataList.add(buffer)
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return@withContext returnDataList
    }

    suspend fun saveBottomMappingDistanceData(sessionName: String, distance: Float) = withContext(Dispatchers.IO) {
        val sessionDirectory = getSonarViewCacheDirectory("$BOTTOM_MAPPING_CACHE_PATH$sessionName/")
        // Float.toString produces text such as "123.5", which getDistanceFromBottomMappingFile
        // parses back after trimming.
        File(sessionDirectory, BOTTOM_MAP_DISTANCE_CACHE_FILENAME).writeText(distance.toString())
    }

    suspend fun saveBottomMappingLocationData(sessionName: String, lat: Double, lng: Double) = withContext(Dispatchers.IO) {
        val sessionDirectory = getSonarViewCacheDirectory("$BOTTOM_MAPPING_CACHE_PATH$sessionName/")
        // Writes the tab-separated pair that getLatLngFromBottomMappingFile splits, latitude
        // first.
        File(sessionDirectory, BOTTOM_MAP_LOCATION_CACHE_FILENAME).writeText("$lat\t$lng")
    }

    suspend fun saveBottomMappingMinMaxDepthsData(sessionName: String, minDepth: Float, maxDepth: Float) = withContext(Dispatchers.IO) {
        val sessionDirectory = getSonarViewCacheDirectory("$BOTTOM_MAPPING_CACHE_PATH$sessionName/")
        // The order must stay min then max, because getDepthsFromBottomMappingFile reads the first
        // field as the pair's first value.
        File(sessionDirectory, BOTTOM_MAP_DEPTHS_CACHE_FILENAME).writeText("$minDepth\t$maxDepth")
    }

    /**
     * When external storage is not writable, directoryPath is resolved under context.cacheDir
     * instead.
     */
    internal fun getSonarViewCacheDirectory(directoryPath: String): File {
        // The storage state is checked on every call, so the same relative path can resolve to
        // different roots across calls if the storage state changes.
        val targetDir: File = if (isExternalStorageWritable()) {
            File(appExternalDir, directoryPath)
        } else {
            File(context.cacheDir, directoryPath)
        }

        // Create the directory if it doesn't exist
        if (!targetDir.exists()) {
            try {
                // mkdirs also creates any missing parent directories. The File is returned whether
                // or not creation succeeded.
                targetDir.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return targetDir
    }

    /**
     * Joins the lines with a newline after each one, so a one-line file containing "x" returns
     * "x\n". Callers trim the text before parsing it.
     */
    internal fun readFile(fileName: String) = BufferedReader(FileReader(fileName)).use { reader ->
        val content = StringBuilder()
        var line = reader.readLine()
        while (line != null) {
            content.append(line).append("\n")
            line = reader.readLine()
        }
        content.toString()
    }

    /* Checks if external storage is available for read/write */
    private fun isExternalStorageWritable(): Boolean = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
}
