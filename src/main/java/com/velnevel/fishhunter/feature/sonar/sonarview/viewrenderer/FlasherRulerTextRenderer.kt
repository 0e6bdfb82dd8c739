/*
 * Renders the flasher's ruler labels as a textured quad. Four distance labels are drawn into a 400
 * by 400 bitmap with Canvas and uploaded into this renderer's dynamic texture. draw maps that
 * texture onto a unit quad at z -1. The bitmap is rebuilt only when updateRulerTexture sees a
 * change in units or range index.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.opengl.GLES20

import com.velnevel.fishhunter.core.utils.drawListArray
import com.velnevel.fishhunter.core.utils.intoOpenGLTextureBuffer
import com.velnevel.fishhunter.core.utils.toFloatBuffer
import com.velnevel.fishhunter.core.utils.toShortBuffer
import com.velnevel.fishhunter.data.Units

import java.util.Locale

class FlasherRulerTextRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String,
    rangeIndex: Int,
    units: Units
) : BaseDraw(
    vertexShaderCode,
    fragmentShaderCode,
    textureType = TextureType.DynamicTexture(
        SonarTexture.FLASHER_RULER
    )
) {
    companion object {
        private const val NUM_OF_TICK_TEXT = 4
    }

    private val positionVertexArray = floatArrayOf(
        0.5f, 0.5f, -1.0f,
        0.5f, -0.5f, -1.0f,
        -0.5f, -0.5f, -1.0f,
        -0.5f, 0.5f, -1.0f
    )

    /**
     * Each texture coordinate pairs with the position vertex in the same order, and v = 0 goes
     * with the quad's upper edge.
     */
    private val textureQuadArray: FloatArray = floatArrayOf(
        1.0f, 0.0f,
        1.0f, 1.0f,
        0.0f, 1.0f,
        0.0f, 0.0f,
    )

    private val textureVertexBuffer = textureQuadArray.toFloatBuffer()
    private val positionVertexBuffer = positionVertexArray.toFloatBuffer()
    private val drawListBuffer = drawListArray.toShortBuffer()

    /**
     * These are declared before init, so the bitmap built there sees the constructor values.
     */
    private var currentUnits: Units = units
    private var currentRangeInt: Int = rangeIndex

    init {
        generateTickBitmap()
            .intoOpenGLTextureBuffer(textureHandleId = textureHandleId)
    }

    fun draw(mvpMatrix: FloatArray) {
        useProgram()
        val positionHandle = bindPositionVertexPointer(positionVertexBuffer)

        val textureCoordinateHandle = bindTextureCoordinateVertexPointer(textureVertexBuffer)
        bindMvpMatrixVertexPointer(mvpMatrix)
        bindUniformTextureUnitPointer()

        drawTextureWithDrawingList(drawListBuffer)

        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(textureCoordinateHandle)
    }

    private fun generateTickBitmap(): Bitmap {
        val xRadius = 400
        val yRadius = 400
        // Label spacing is a quarter of the range. Metric with rangeIndex 1 gives 20 / 4 = 5, so
        // the labels are 0.0, 5.0, 10.0 and 15.0. Otherwise rangeIndex 1 gives 66 / 4 = 16.5,
        // printed without decimals as 0, 17, 33 and 50.
        val step = if (currentUnits == Units.METRIC) (currentRangeInt + 1) * 10.0f / (NUM_OF_TICK_TEXT) else ((currentRangeInt + 1) * 33.0f / (NUM_OF_TICK_TEXT))
        // The Locale.ENGLISH used below keeps a period as the decimal separator whatever the
        // device locale is.
        val format = if (currentUnits == Units.METRIC) "%.1f" else "%.0f"
        val distance = FloatArray(NUM_OF_TICK_TEXT) { index -> step * index }

        val ringBitmap = Bitmap.createBitmap(xRadius, yRadius, Bitmap.Config.RGB_565)
        val ringCanvas = Canvas(ringBitmap)
        val textPaint = Paint().apply {
            textSize = 26f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            strokeWidth = 2f
            style = Paint.Style.FILL_AND_STROKE
            setARGB(255, 255, 255, 255)
        }

        // The labels run clockwise in rising distance: top center, right, bottom center, then
        // left.
        ringCanvas.drawText(String.format(Locale.ENGLISH, format, distance[0]), xRadius / 2.0f, 60.0f, textPaint)
        ringCanvas.drawText(String.format(Locale.ENGLISH, format, distance[1]), xRadius - 60.0f, xRadius / 2.0f + 10, textPaint)
        ringCanvas.drawText(String.format(Locale.ENGLISH, format, distance[2]), xRadius / 2.0f, xRadius - 40.0f, textPaint)
        ringCanvas.drawText(String.format(Locale.ENGLISH, format, distance[3]), 60.0f, xRadius / 2.0f + 10, textPaint)

        return ringBitmap
    }

    fun updateRulerTexture(units: Units, rangeIndex: Int) {
        // Skips rebuilding and re-uploading the bitmap when neither value changed.
        if (units != currentUnits || rangeIndex != currentRangeInt) {
            currentUnits = units
            currentRangeInt = rangeIndex
            generateTickBitmap()
                .intoOpenGLTextureBuffer(textureHandleId)
        }
    }

    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        textureVertexBuffer.clear()
        drawListBuffer.clear()
    }
}
