/*
 * Declares the OpenGL ES client version that ScanPanelGLView requests.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

internal const val OPENGL_VERSION = 2
