/*
 * Draws white reference lines over the bottom-mapping view as six line strips of four points each.
 * All 24 points are rebuilt from a depth range and copied into one float buffer. Four strips lie
 * in planes of constant z, and two lie in planes of constant x at ±1/3. Each strip runs from
 * maxDepthCoord down to just above minDepthCoord and back, giving three sides of a rectangle.
 * updatePositionVertexCoords must run before draw for the lines to reflect the range, because draw
 * only reads what was last put into the buffer.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.toFloatBuffer

class BottomMappingDepthGridRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String
) : BaseDraw(vertexShaderCode, fragmentShaderCode) {

    companion object {
        /**
         * 6 lines * 4 points = 24 points, stored as 72 floats (x, depth, z).
         */
        private const val NUM_OF_LINES = 6
        private const val NUM_OF_POINTS_TO_DRAW_LINE = 4
        private const val TOTAL_NUM_OF_POINTS_TO_DRAW = 24
    }

    private val positionVertexCoords = FloatArray(TOTAL_NUM_OF_POINTS_TO_DRAW * 3)
    /**
     * RGBA opaque white, passed as a uniform, so every line has the same color.
     */
    private val colorVertexCoords = floatArrayOf(1f, 1f, 1f, 1f)
    private val positionVertexBuffer = positionVertexCoords.toFloatBuffer()

    fun updatePositionVertexCoords(minDepthCoord: Float, maxDepthCoord: Float) {
        generatePositionVertex(minDepthCoord, maxDepthCoord)
        // put advances the buffer position to the end, so it is reset to 0 for GL to read from the
        // first vertex.
        positionVertexBuffer.put(positionVertexCoords)
        positionVertexBuffer.position(0)
    }

    fun draw(mvpMatrix: FloatArray) {
        useProgram()
        //Set values to attributes/uniforms
        val positionVertexStride = bindPositionVertexPointer(positionVertexBuffer)
        val uniformColorVertexStride = bindUniformColorVertexPointer(colorVertexCoords)
        bindMvpMatrixVertexPointer(mvpMatrix)
        GLES20.glLineWidth(2.0f)
        //Drawing grids bottom
        for (index in 0 until NUM_OF_LINES) {
            // Strip number index starts at point index * 4. For example, strip 5 uses points
            // 20–23, the right ruler line.
            GLES20.glDrawArrays(
                GLES20.GL_LINE_STRIP,
                index * NUM_OF_POINTS_TO_DRAW_LINE,
                NUM_OF_POINTS_TO_DRAW_LINE
            )
        }
        //Disable vertex attribute arrays to prevent conflict
        GLES20.glDisableVertexAttribArray(positionVertexStride)
    }

    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
    }

    private fun generatePositionVertex(minDepthCoord: Float, maxDepthCoord: Float) {
        // The span from 1 to -1 is divided into 5 steps of 0.4.
        val perStep = 2f / (NUM_OF_LINES - 1).toFloat()
        var index = 0

        //To plot grids on bottom spectra from top
        val adjustedMinDepth = minDepthCoord + 0.01f
        // Rows 1 to 4 give z = 0.6, 0.2, -0.2 and -0.6, which skips the edges at ±1. This yields
        // four strips, and the two ruler strips below make six.
        for (row in 1 until NUM_OF_LINES - 1) {
            val yStep = 1f - row * perStep
            positionVertexCoords[index++] = -1f
            positionVertexCoords[index++] = maxDepthCoord
            positionVertexCoords[index++] = yStep
            positionVertexCoords[index++] = -1f
            positionVertexCoords[index++] = adjustedMinDepth
            positionVertexCoords[index++] = yStep
            positionVertexCoords[index++] = 1f
            positionVertexCoords[index++] = adjustedMinDepth
            positionVertexCoords[index++] = yStep
            positionVertexCoords[index++] = 1f
            positionVertexCoords[index++] = maxDepthCoord
            positionVertexCoords[index++] = yStep
        }

        //Generating grid lines on ruler left
        positionVertexCoords[index++] = -1f / 3f
        positionVertexCoords[index++] = maxDepthCoord
        positionVertexCoords[index++] = 1f
        positionVertexCoords[index++] = -1f / 3f
        positionVertexCoords[index++] = adjustedMinDepth
        positionVertexCoords[index++] = 1f
        positionVertexCoords[index++] = -1f / 3f
        positionVertexCoords[index++] = adjustedMinDepth
        positionVertexCoords[index++] = -1f
        positionVertexCoords[index++] = -1f / 3f
        positionVertexCoords[index++] = maxDepthCoord
        positionVertexCoords[index++] = -1f

        //Generating grid lines on ruler right-side
        positionVertexCoords[index++] = 1f / 3f
        positionVertexCoords[index++] = maxDepthCoord
        positionVertexCoords[index++] = 1f
        positionVertexCoords[index++] = 1f / 3f
        positionVertexCoords[index++] = adjustedMinDepth
        positionVertexCoords[index++] = 1f
        positionVertexCoords[index++] = 1f / 3f
        positionVertexCoords[index++] = adjustedMinDepth
        positionVertexCoords[index++] = -1f
        positionVertexCoords[index++] = 1f / 3f
        positionVertexCoords[index++] = maxDepthCoord
        // This is the 72nd float (index 71), so no increment is needed.
        positionVertexCoords[index] = -1f
    }
}
