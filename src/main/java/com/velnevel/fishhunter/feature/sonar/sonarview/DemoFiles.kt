package com.velnevel.fishhunter.feature.sonar.sonarview

/**
 * Returns the demo data passed to the kernel when streaming starts; no demo data is provided.
 */
suspend fun loadDemoFiles(model: SonarViewViewModel): ArrayList<ByteArray>? {
    // Always null, so streaming is started with no demo data.
    return null
}
