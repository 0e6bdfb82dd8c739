/*
 * Defines compile-time string constants whose values match their names minus the SONAR_ITEM_
 * prefix, or the whole name for SONAR_VIEW; @file:JvmName exposes them to Java as static fields of
 * SonarMetricsEventKt.
 */
@file:JvmName("SonarMetricsEventKt")

package com.velnevel.fishhunter.data

/**
 * Since these are const, each value is copied into calling code at compile time, so changing one
 * requires recompiling its users.
 */
const val SONAR_ITEM_BAD_RANGE = "BAD_RANGE"
const val SONAR_ITEM_MAX_DEPTH = "MAX_DEPTH"
const val SONAR_ITEM_MAX_DEPTH_PULSEWIDTH = "MAX_DEPTH_PULSEWIDTH"
const val SONAR_ITEM_MAX_DEPTH_RANGE = "MAX_DEPTH_RANGE"
const val SONAR_ITEM_MIN_DEPTH = "MIN_DEPTH"
const val SONAR_ITEM_MIN_DEPTH_PULSEWIDTH = "MIN_DEPTH_PULSEWIDTH"
const val SONAR_ITEM_MIN_DEPTH_RANGE = "MIN_DEPTH_RANGE"
const val SONAR_ITEM_SONAR_LAT = "SONAR_LAT"
const val SONAR_ITEM_SONAR_LON = "SONAR_LON"
const val SONAR_ITEM_SONAR_ON = "SONAR_ON"
const val SONAR_ITEM_AUTORANGING_BAD_CASE = "AUTORANGING_BAD_CASE"
const val SONAR_ITEM_AUTORANGING_DISABLED = "AUTORANGING_DISABLED"
const val SONAR_ITEM_DID_RECONNECT = "DID_RECONNECT"
const val SONAR_ITEM_WAITING_FOR_RECONNECTION = "WAITING_FOR_RECONNECTION"
const val SONAR_VIEW = "SONAR_VIEW"
