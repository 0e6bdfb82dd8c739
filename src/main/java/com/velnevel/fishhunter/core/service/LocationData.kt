/*
 * Holds one location fix: latitude and longitude as strings, plus its accuracy.
 */
package com.velnevel.fishhunter.core.service

data class LocationData(val lat: String, val lng: String, val accuracy: Float)
