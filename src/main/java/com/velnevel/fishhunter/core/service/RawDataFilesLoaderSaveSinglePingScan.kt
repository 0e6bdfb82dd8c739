/*
 * Writes one raw ping buffer to a file named after the timestamp with an .rsd extension, inside
 * the cache directory the loader gives for directoryPath. I/O failures are printed, not rethrown.
 */
package com.velnevel.fishhunter.core.service

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

internal suspend fun saveSinglePingScan(
    timestampString: String,
    loader: RawDataFilesLoader,
    directoryPath: String,
    byteBuffer: ByteArray
) {
    try {
        val fileName = "${timestampString}.rsd"
        val file = File(loader.getSonarViewCacheDirectory(directoryPath), fileName)
        // If the file already exists, createNewFile returns false and FileOutputStream then
        // truncates and overwrites it.
        file.createNewFile()
        FileOutputStream(file).use { outputStream ->
            outputStream.write(byteBuffer)
            outputStream.flush()
        }
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
