/*
 * Draws a colour legend as a strip of four quads: five rows of two vertices, with a colour per
 * vertex and no texture. Positions, colours and triangle indices are computed once during
 * construction, wrapped in buffers, and reused on every draw.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.createIndexData
import com.velnevel.fishhunter.core.utils.toFloatBuffer
import com.velnevel.fishhunter.core.utils.toShortBuffer
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.abs

/**
 * 繪製地圖顏色圖例
 */
class BottomMappingColorLegendRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String,
) : BaseDraw(
    vertexShaderCode,
    fragmentShaderCode
) {
    companion object {
        private const val TOTAL_POINT_TO_DRAW = 10
    }

    // Number of points
    private val arrayHeight = 5
    private val arrayWidth = 2
    /**
     * 24 indices: (2 - 1) * (5 - 1) quads, times 2 triangles of 3. arrayWidth and arrayHeight are
     * declared above, so they are already set when this runs.
     */
    private val numElements = calculateNumElements()

    private val positionVertexCoords =
        FloatArray(arrayHeight * arrayWidth * 3)
    private val colorVertexCoords =
        FloatArray(arrayHeight * arrayWidth * 4)
    private val drawListArray = createIndexData(arrayWidth, arrayHeight, numElements)
    private val drawListBuffer: ShortBuffer = drawListArray.toShortBuffer()

    /**
     * Fills the two vertex arrays. The buffers declared below are created after this block, so
     * they are made from the filled arrays; declaring them above it would change that order.
     */
    init {
        generatePositionAndColorVertex()
    }

    private val positionVertexBuffer: FloatBuffer = positionVertexCoords.toFloatBuffer()
    private val colorVertexBuffer: FloatBuffer = colorVertexCoords.toFloatBuffer()

    fun draw(mvpMatrix: FloatArray) {
        useProgram()
        val positionAttribute = bindPositionVertexPointer(positionVertexBuffer)
        val colorAttribute = bindColorVertexPointer(colorVertexBuffer)
        bindMvpMatrixVertexPointer(mvpMatrix)

        // Passes its own index count, because this class's drawListArray hides the shared one that
        // the default count would use.
        drawTextureWithDrawingList(drawListBuffer, drawListArray.size)
        GLES20.glDisableVertexAttribArray(positionAttribute)
        GLES20.glDisableVertexAttribArray(colorAttribute)
    }

    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        colorVertexBuffer.clear()
        drawListBuffer.clear()
    }

    // Calculates the required size of the index array
    private fun calculateNumElements(): Int {
        // 2 triangles of 3 indices per quad
        val indicesPerQuad = ((arrayWidth) - 1) * ((arrayHeight) - 1) * 2 * 3
        return indicesPerQuad
    }


    /**
     * Row j sits at x = -0.9 + 0.125j, from -0.9 to -0.4, with its two vertices at y 0.95 and 0.90
     * and z 1. Both vertices share a colour, so the gradient runs along x. With t = 1 - 0.5j,
     * green is 1 - |t| and blue is 1 - (1 - t) / 2. At j = 1, t = 0.5 gives red about 0.328, green
     * 0.5, blue 0.75, alpha 1.
     */
    private fun generatePositionAndColorVertex() {
        var positionVertexIndex = 0
        var colorVertexIndex = 0
        for (j in 0 until arrayHeight) {
            val ratio = (0.125f * j.toFloat())
            for (i in 0 until arrayWidth) {
                // Build the position data
                positionVertexCoords[positionVertexIndex++] = -0.9f + ratio
                positionVertexCoords[positionVertexIndex++] = 0.95f - (0.05f * (i))
                positionVertexCoords[positionVertexIndex++] = 1f
                // Build the color data
                colorVertexCoords[colorVertexIndex++] =
                    if (1f - j.toFloat() * 0.5f < 0f) {
                        // Only rows 3 and 4 have t below 0. Row 3 gives red 1 + 144/255 and row 4
                        // gives 144/255.
                        1f - abs(-0.5f - (1f - j.toFloat() * 0.5f)) / (0.5f) + (144f / 255f)
                    } else {
                        ((1f - (1f - j.toFloat() * 0.5f)) / 1f + (40f / 255f)) / 2f
                    }
                colorVertexCoords[colorVertexIndex++] =
                    1f - abs((0f) - (1f - j.toFloat() * 0.5f)) / (1f)
                colorVertexCoords[colorVertexIndex++] = 1f - ((1f - (1f - j.toFloat() * 0.5f)) / 2f)
                colorVertexCoords[colorVertexIndex++] = 1.0f
            }
        }
    }
}
