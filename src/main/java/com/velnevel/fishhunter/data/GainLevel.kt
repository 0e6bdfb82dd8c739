/*
 * Three gain levels in declared order: LOW 0, MEDIUM 1, HIGH 2.
 */
package com.velnevel.fishhunter.data

enum class GainLevel { LOW, MEDIUM, HIGH }
