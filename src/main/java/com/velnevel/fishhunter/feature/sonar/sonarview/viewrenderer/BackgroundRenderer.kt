/*
 * Draws a background image as a textured quad. The bitmap is uploaded as a static texture in the
 * BACKGROUND slot while the object is being built. The quad's positions, texture coordinates and
 * triangle indices are wrapped from shared arrays once and reused on every draw.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.graphics.Bitmap
import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.backgroundPositionVertexArray
import com.velnevel.fishhunter.core.utils.drawListArray
import com.velnevel.fishhunter.core.utils.textureQuadArray
import com.velnevel.fishhunter.core.utils.toFloatBuffer
import com.velnevel.fishhunter.core.utils.toShortBuffer
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * 繪製背景圖片
 */
class BackgroundRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String,
    backgroundImage: Bitmap,
) : BaseDraw(
    vertexShaderCode,
    fragmentShaderCode,
    shouldAttachShaders = false,
    TextureType.StaticTexture(backgroundImage, SonarTexture.BACKGROUND)
) {

    private var positionVertexBuffer: FloatBuffer = backgroundPositionVertexArray.toFloatBuffer()

    private var textureVertexBuffer: FloatBuffer = textureQuadArray.toFloatBuffer()

    private var drawListBuffer: ShortBuffer = drawListArray.toShortBuffer()

    /**
     * fun that will be called in a draw code
     * @param mvpMatrix model-view-projection matrix
     */
    fun draw(mvpMatrix: FloatArray) {
        // The order matters: the program must be in use before attributes and uniforms are set.
        // Both attribute locations are disabled again after drawing so the next renderer starts
        // without them.
        useProgram()
        val positionAttribute = bindPositionVertexPointer(positionVertexBuffer)
        val textureCoordinateAttribute = bindTextureCoordinateVertexPointer(textureVertexBuffer)
        bindMvpMatrixVertexPointer(mvpMatrix)
        bindUniformTextureUnitPointer()
        // No count is passed, so the count is the size of the shared drawListArray, the same array
        // drawListBuffer was built from.
        drawTextureWithDrawingList(drawListBuffer)
        GLES20.glDisableVertexAttribArray(positionAttribute)
        GLES20.glDisableVertexAttribArray(textureCoordinateAttribute)
    }

    /**
     * clear only resets each buffer's position and limit. The contents stay, so the buffers can
     * still be drawn afterwards.
     */
    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        textureVertexBuffer.clear()
        drawListBuffer.clear()
    }
}
