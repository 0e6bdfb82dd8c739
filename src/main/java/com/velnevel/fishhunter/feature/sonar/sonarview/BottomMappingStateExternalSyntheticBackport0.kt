/*
 * Declares an empty class with no members or behaviour.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

class BottomMappingStateExternalSyntheticBackport0
