/*
 * Draws one textured weed quad from three small buffers: corner positions, texture coordinates and
 * a six-entry draw list. These buffers are passed to BaseDraw's pointer helpers rather than held
 * in GL buffer objects. updatePositionVertexCoords moves the quad by overwriting its corners.
 * updateWeedViewBitmap picks one of weedBitmaps by index and hands it, with textureHandleId, to
 * intoOpenGLTextureBuffer, so the image can change between draws.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.graphics.Bitmap
import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.intoOpenGLTextureBuffer
import com.velnevel.fishhunter.core.utils.toFloatBuffer
import com.velnevel.fishhunter.core.utils.toShortBuffer

class WeedRenderer(
    vertexShaderCode: String, fragmentShaderCode: String,
    private val weedBitmaps: Array<Bitmap>
) :
    BaseDraw(
        vertexShaderCode, fragmentShaderCode,
        textureType = TextureType.DynamicTexture(SonarTexture.WEED)
    ) {

    private val positionVertexArray = floatArrayOf(
        1.0f, 1.0f, 0.0f,  // Right top
        1.0f, -1.0f, 0.0f,  // Right bottom
        -1.0f, -1.0f, 0.0f,  // Left bottom
        -1.0f, 1.0f, 0.0f // Left top
    )

    /**
     * These pair by index with positionVertexArray: right top gets (0,0) and left top gets (1,0),
     * so u grows from right to left across the quad.
     */
    private val textureQuadArray = floatArrayOf(
        0.0f, 0.0f,     // Top left
        0.0f, 1.0f,     // Bottom left
        1.0f, 1.0f,     // Bottom right
        1.0f, 0.0f      // Top right
    )

    /**
     * Two triangles, (right top, left bottom, right bottom) and (right top, left top, left
     * bottom), together cover the quad.
     */
    private val drawListArray = shortArrayOf(0, 2, 1, 0, 3, 2)

    private val textureVertexBuffer = (textureQuadArray.toFloatBuffer())
    private val positionVertexBuffer = (positionVertexArray.toFloatBuffer())
    private val drawListBuffer = drawListArray.toShortBuffer()

    fun draw(mvpMatrix: FloatArray) {
        useProgram()

        val attributePositionLocation = bindPositionVertexPointer(positionVertexBuffer)
        val attributeTextureLocation = bindTextureCoordinateVertexPointer(textureVertexBuffer)
        // Unit 3 is the one SonarTexture.WEED names.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3)
        // bind the texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId)

        bindMvpMatrixVertexPointer(mvpMatrix)
        bindUniformTextureUnitPointer()
        drawTextureWithDrawingList(drawListBuffer)

        GLES20.glDisableVertexAttribArray(attributePositionLocation)
        GLES20.glDisableVertexAttribArray(attributeTextureLocation)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    fun updatePositionVertexCoords(positionVertexCoords: FloatArray) {
        // An array longer than 12 floats is ignored whole. A shorter one overwrites only the
        // leading floats, and position(0) rewinds the buffer for the next draw.
        if (positionVertexCoords.size <= positionVertexArray.size) {
            positionVertexBuffer.put(positionVertexCoords).position(0)
        }
    }

    fun updateWeedViewBitmap(weedType: Int) {
        // An out-of-range or negative weedType returns without change. Recycled bitmaps are
        // skipped because their pixels can no longer be read.
        val weedBitmap = weedBitmaps.getOrNull(weedType) ?: return
        if (weedBitmap.isRecycled) return

        weedBitmap.intoOpenGLTextureBuffer(textureHandleId)
    }

    /**
     * No GL buffer objects exist here, so clear only resets each buffer's position and limit and
     * keeps its data.
     */
    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        textureVertexBuffer.clear()
        drawListBuffer.clear()
    }
}
