/*
 * Draws one square from -1 to 1 textured with a fish bitmap that has the depth printed on it.
 * updateFishViewBitmap copies the bitmap, writes the depth as metres with one decimal or as whole
 * feet, and uploads the copy into this renderer's texture handle, while updatePositionVertexCoords
 * can move the square's corners. draw binds program, attributes, matrix and texture unit and draws
 * the six-index list as two triangles.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.intoOpenGLTextureBuffer
import com.velnevel.fishhunter.core.utils.toFeet
import com.velnevel.fishhunter.core.utils.toFloatBuffer
import com.velnevel.fishhunter.core.utils.toShortBuffer
import com.velnevel.fishhunter.data.Units
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.Locale

class FishRenderer(
    vertexShaderCode: String, fragmentShaderCode: String,
) :
    BaseDraw(
        vertexShaderCode,
        fragmentShaderCode,
        textureType = TextureType.DynamicTexture(SonarTexture.FISH)
    ) {

    private val positionVertexArray = floatArrayOf(
        1.0f, 1.0f, 0.0f, // top right
        1.0f, -1.0f, 0.0f, // bottom right
        -1.0f, -1.0f, 0.0f, // bottom left
        -1.0f, 1.0f, 0.0f // top left
    )
    /**
     * Each UV pair goes with the position vertex of the same index: vertex 0 at (1,1) samples
     * (0,0) and vertex 2 at (-1,-1) samples (1,1).
     */
    private val textureQuadArray: FloatArray = floatArrayOf(
        0.0f, 0.0f, // bottom left
        0.0f, 1.0f, // top left
        1.0f, 1.0f, // top right
        1.0f, 0.0f  // bottom right

    )

    /**
     * Triangles 0-2-1 and 0-3-2 cover the square, split along the diagonal between vertices 0 and
     * 2.
     */
    private val drawListArray = shortArrayOf(0, 2, 1, 0, 3, 2)

    private val textureVertexBuffer: FloatBuffer = textureQuadArray.toFloatBuffer()
    private val positionVertexBuffer: FloatBuffer = positionVertexArray.toFloatBuffer()
    private val drawListBuffer: ShortBuffer = drawListArray.toShortBuffer()

    fun draw(mvpMatrix: FloatArray) { // The matrix must be included as a modifier of position

        useProgram()
        val aPositionHandle: Int = bindPositionVertexPointer(positionVertexBuffer)
        val aTextureCoordinateHandle: Int = bindTextureCoordinateVertexPointer(textureVertexBuffer)

        bindMvpMatrixVertexPointer(mvpMatrix)
        bindUniformTextureUnitPointer()

        // Draw the quad.
        drawTextureWithDrawingList(drawListBuffer)

        // Disable arrays to be ready for the next draw.
        GLES20.glDisableVertexAttribArray(aPositionHandle)
        GLES20.glDisableVertexAttribArray(aTextureCoordinateHandle)
    }

    /**
     * Arrays longer than 12 floats are ignored and the old corners stay. Writing starts at the
     * buffer position, which each call leaves at 0, so a shorter array replaces only the leading
     * floats.
     */
    fun updatePositionVertexCoords(positionVertexCoords: FloatArray) {
        if (positionVertexCoords.size <= positionVertexArray.size) {
            positionVertexBuffer.put(positionVertexCoords)
            positionVertexBuffer.position(0)
        }
    }

    /**
     * Returns null for a recycled bitmap; otherwise it draws on a mutable copy, so the caller's
     * bitmap is not altered.
     */
    private fun generateFishWithDepthBitmap(
        fishBitmap: Bitmap,
        units: Units,
        fishDepth: Float
    ): Bitmap? {
        if (fishBitmap.isRecycled) return null

        val fishWithDepthMetricBitMap: Bitmap = fishBitmap.copy(fishBitmap.config, true)
        val canvas = Canvas(fishWithDepthMetricBitMap)
        val paint = Paint()

        paint.textSize = 20f
        paint.isAntiAlias = true
        paint.setARGB(0xff, 0, 0, 0)
        paint.strokeWidth = 2F
        paint.style = Paint.Style.STROKE
        if (units == Units.METRIC) {
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale; e.g.
            // 3.46 prints as 3.5.
            val fishText: String = String.format(Locale.ENGLISH, "%.1f", fishDepth)
            // Text baseline sits at a sixth of the width plus 1 and half the height plus 5; a 120
            // by 60 bitmap gives (21, 35).
            canvas.drawText(fishText, canvas.width / 6F + 1, canvas.height / 2F + 5, paint)

        } else {
            // The depth is converted with toFeet and printed with no decimals, e.g. 12.4 feet as
            // 12.
            val fishText: String = String.format(Locale.ENGLISH, "%.0f", fishDepth.toFeet())
            canvas.drawText(fishText, canvas.width / 6F + 1, canvas.height / 2F + 5, paint)
        }

        return fishWithDepthMetricBitMap
    }

    /**
     * Returns null when nothing was uploaded because the source bitmap was recycled.
     */
    fun updateFishViewBitmap(fishBitmap: Bitmap, units: Units, fishDepth: Float): Unit? =
        generateFishWithDepthBitmap(fishBitmap, units, fishDepth)
            ?.let { it.intoOpenGLTextureBuffer(textureHandleId) }

    /**
     * clear resets position and limit only; the buffer contents stay.
     */
    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        textureVertexBuffer.clear()
        drawListBuffer.clear()
    }
}
