/*
 * Reads raw .rsd scan files for one transducer side of a bottom-mapping session. Each file is
 * loaded whole into its own byte array, in the order of the given names.
 */
package com.velnevel.fishhunter.core.service

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

internal suspend fun RawDataFilesLoader.getBottomMappingScanByteArrayList (
    transducerIndex: Int, sessionName: String, filenames: List<String>
): ArrayList<ByteArray> {
    val result: ArrayList<ByteArray> = ArrayList()
    // Index 0 maps to Centre, 1 to Left and 2 to Right; any other index also falls back to Centre.
    val side: String = when (transducerIndex) {
        0 -> "Centre"
        1 -> "Left"
        2 -> "Right"
        else -> "Centre"
    }
    try {
        val caching = "data/BottomMappingDataStore/$sessionName/$side/"
        val scanRootDirectory: File = getSonarViewCacheDirectory(caching)
        for (filename in filenames) {
            // Each file has its own try, so one failing file is skipped while the rest still load.
            // The list may then be shorter than filenames.
            try {
                val infile: File = File(scanRootDirectory, "$filename.rsd")
                val byteArray = ByteArray(
                    infile.length().toInt()
                )
                FileInputStream(infile).use { instream -> instream.read(byteArray, 0, byteArray.size) }
                result.add(byteArray)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return result
}
