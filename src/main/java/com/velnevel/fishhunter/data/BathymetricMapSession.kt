package com.velnevel.fishhunter.data

import android.content.Context
import com.velnevel.fishhunter.utils.NewCommonFunctions
import java.io.File
import java.io.Serializable

/**
 * Only sessionName is required; the last point and the path both default to null.
 */
data class BathymetricMapSession(
    val sessionName: String,
    val lastBathymetricData: BathymetricData? = null,
    @JvmField var travellingPathList: List<BathymetricData>? = null
) : Serializable {

    /**
     * The session's travelled path file, one "lat<TAB>lng<TAB>depth<TAB>timestamp" line per point.
     */
    var pathFilePath: String = ""
        private set

    /**
     * Marks the session for deletion in the history list's edit mode.
     */
    var toBeDeleted: Boolean = false

    /**
     * A stored session: its path file is "pathFile" in the session's bathymetric data directory.
     */
    constructor(context: Context, sessionName: String) : this(sessionName) {
        pathFilePath = File(NewCommonFunctions.getBathymetricRawSonarDataStoreCacheDir(context, sessionName), "pathFile").path
    }
}
