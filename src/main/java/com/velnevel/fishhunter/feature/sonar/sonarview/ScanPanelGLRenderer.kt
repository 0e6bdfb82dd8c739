package com.velnevel.fishhunter.feature.sonar.sonarview

/**
 * Fraction of height left out of the fish view ruler; 0.1 leaves 90%.
 */
const val fishViewDepthPositionPercentage = 0.1f
