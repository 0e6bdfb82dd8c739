/*
 * Holds one sonar metrics record whose properties are all nullable and default to null, so a
 * record can be built with any subset of them.
 */
package com.velnevel.fishhunter.data

data class SonarMetricsEvent(
    val pkSonarMetrics: Int? = null,
    val fkSonarMetrics: Int? = null,
    val fkUser: Int? = null,
    val sonarVersion: String? = null,
    val sonarMacAddress: String? = null,
    val creationTimestamp: Long? = null,
    val submissionStatus: Int? = null,
    val sonarItem: String? = null,
    val sonarStatus: String? = null,
    val sonarValue: Float? = null
)
