/*
 * Two view modes: RAW_DATA has ordinal 0, FISH_VIEW ordinal 1.
 */
package com.velnevel.fishhunter.data

enum class FishingView { RAW_DATA, FISH_VIEW }
