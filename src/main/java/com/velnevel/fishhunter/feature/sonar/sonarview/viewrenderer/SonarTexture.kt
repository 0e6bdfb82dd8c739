/*
 * Pairs each sonar texture with an integer index and the GLES20 texture unit it is bound on.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20

enum class SonarTexture(val textureIndex: Int, val texturePositionInMemory: Int) {
    /**
     * NONE carries -1 in both fields, which is no texture unit constant, so it must never be
     * activated.
     */
    NONE(-1, -1),
    BACKGROUND(0, GLES20.GL_TEXTURE0),
    FISH(1, GLES20.GL_TEXTURE1),
    FLASHER_RULER(2, GLES20.GL_TEXTURE2),
    WEED(3, GLES20.GL_TEXTURE3),
    DIRECTIONAL_BACKGROUND(
        5,
        GLES20.GL_TEXTURE5
    ),
    DIRECTIONAL_FISH_DEPTH(
        6,
        GLES20.GL_TEXTURE6
    ),
    // Shares texture unit 6 with DIRECTIONAL_FISH_DEPTH
    BOTTOM_3D_RULER_TEXT(
        6,
        GLES20.GL_TEXTURE6
    ),
    DIRECTIONAL_ATLAS(7, GLES20.GL_TEXTURE7);
}
