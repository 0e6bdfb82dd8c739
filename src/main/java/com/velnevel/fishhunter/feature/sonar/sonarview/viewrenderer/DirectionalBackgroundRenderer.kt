/*
 * Draws a fixed background image on a single textured quad for the directional sonar view. The
 * image is uploaded once as a static texture. Positions, texture coordinates and indices come from
 * shared core.utils arrays and are never changed, so each draw rebinds and redraws the same
 * geometry.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.graphics.Bitmap
import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.directionalBackgroundPositionVertexArray
import com.velnevel.fishhunter.core.utils.drawListArray
import com.velnevel.fishhunter.core.utils.textureQuadArray
import com.velnevel.fishhunter.core.utils.toFloatBuffer
import com.velnevel.fishhunter.core.utils.toShortBuffer
import java.nio.FloatBuffer
import java.nio.ShortBuffer

class DirectionalBackgroundRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String,
    backgroundImage: Bitmap
) :
    BaseDraw(
        vertexShaderCode,
        fragmentShaderCode,
        textureType = TextureType.StaticTexture(backgroundImage, SonarTexture.DIRECTIONAL_BACKGROUND)
    ) {

    private val positionVertexBuffer: FloatBuffer = directionalBackgroundPositionVertexArray.toFloatBuffer()
    private val textureVertexBuffer: FloatBuffer = textureQuadArray.toFloatBuffer()
    private val drawListBuffer: ShortBuffer = drawListArray.toShortBuffer()


    /**
     * Binds in this order: program, texture, position and texture-coordinate attributes, MVP
     * matrix and texture unit, then the indexed draw. The two attribute arrays are disabled
     * afterwards.
     */
    fun draw(
        mvpMatrix: FloatArray
    ) {

        useProgram()
        bindTexture()

        val positionAttributeLocation = bindPositionVertexPointer(positionVertexBuffer)

        val textureCoordinateAttributeLocation =
            bindTextureCoordinateVertexPointer(textureVertexBuffer)

        bindMvpMatrixVertexPointer(mvpMatrix)

        bindUniformTextureUnitPointer()

        drawTextureWithDrawingList(drawListBuffer)

        GLES20.glDisableVertexAttribArray(positionAttributeLocation)
        GLES20.glDisableVertexAttribArray(textureCoordinateAttributeLocation)
    }

    /**
     * clear() only resets the three buffers' position and limit; the static texture is not touched
     * here.
     */
    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        textureVertexBuffer.clear()
        drawListBuffer.clear()
    }

}
