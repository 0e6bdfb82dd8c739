/*
 * Draws the static flasher dial: an outer circle of radius 0.7, a middle circle of radius 0.5, and
 * eight short tick marks running inward from the middle circle. All geometry is generated once in
 * init into a single position array. That array holds the outer-circle vertices, then the
 * middle-circle vertices, then the tick vertices. draw issues three glDrawArrays calls over those
 * ranges using a uniform color array.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20

import com.velnevel.fishhunter.core.utils.toFloatBuffer
import com.velnevel.fishhunter.core.utils.uniformColorVertexArray

import java.nio.FloatBuffer

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class FlasherLayoutRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String
) : BaseDraw(vertexShaderCode, fragmentShaderCode) {

    companion object {
        private const val TOTAL_NUM_OF_VERTEX = 720
        private const val NUM_OF_VERTEX_FOR_TICKS = 16
        /**
         * Each circle has 360 vertices, so consecutive vertices are one degree apart.
         */
        private const val NUM_OF_VERTEX_PER_CIRCLE = TOTAL_NUM_OF_VERTEX / 2
        /**
         * With one-degree spacing, every 45th vertex marks a 45-degree step. This gives 8 ticks,
         * which matches the 16 tick vertices reserved above.
         */
        private const val TICK_INDEX_IN_CIRCLE_VERTEX = 45
        private const val NUM_OF_CIRCLE = 2

        private const val CENTER_X = 0f
        private const val CENTER_Y = CENTER_X

        private const val OUTER_CIRCLE_RADIUS = 0.7f
        private const val MIDDLE_CIRCLE_RADIUS = 0.5f
        private const val INNER_CIRCLE_RADIUS = 0.3f
    }

    private val tickVertexCoords =
        FloatArray(NUM_OF_VERTEX_FOR_TICKS * 3)

    /**
     * Total size is 360 * 2 * 3 + 48 = 2208 floats.
     */
    private val positionVertexCoords =
        FloatArray((NUM_OF_VERTEX_PER_CIRCLE * NUM_OF_CIRCLE * 3) + tickVertexCoords.size)

    private val positionVertexBuffer: FloatBuffer

    init {
        // Initializes circle vertices.
        initialVertex(positionVertexCoords, 0, OUTER_CIRCLE_RADIUS)
        // This call must run before the copy below, because it is the call that fills
        // tickVertexCoords.
        initialVertex(positionVertexCoords, NUM_OF_VERTEX_PER_CIRCLE, MIDDLE_CIRCLE_RADIUS)

        // The tick vertices are placed after both circles, starting at vertex 720. That is the
        // first vertex of the GL_LINES draw.
        for (i in tickVertexCoords.indices) {
            positionVertexCoords[positionVertexCoords.size - tickVertexCoords.size + i] =
                tickVertexCoords[i]
        }

        positionVertexBuffer = positionVertexCoords.toFloatBuffer()
    }

    fun draw(mvpMatrix: FloatArray) {
        useProgram()
        val posHandle = bindPositionVertexPointer(positionVertexBuffer)

        val colorHandle = bindUniformColorVertexPointer(uniformColorVertexArray)

        bindMvpMatrixVertexPointer(mvpMatrix)
        // Line width is global GL state, so it stays at 10 for any later line drawing.
        GLES20.glLineWidth(10f)
        // Draws the outer circle.
        GLES20.glDrawArrays(
            GLES20.GL_LINE_LOOP,
            0,
            NUM_OF_VERTEX_PER_CIRCLE
        )
        // Draws the middle circle.
        GLES20.glDrawArrays(
            GLES20.GL_LINE_LOOP,
            NUM_OF_VERTEX_PER_CIRCLE,
            NUM_OF_VERTEX_PER_CIRCLE
        )
        // Draws the tick marks.
        GLES20.glDrawArrays(
            GLES20.GL_LINES,
            NUM_OF_VERTEX_PER_CIRCLE * NUM_OF_CIRCLE,
            NUM_OF_VERTEX_FOR_TICKS
        )

        GLES20.glDisableVertexAttribArray(posHandle)
    }

    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
    }


    private fun initialVertex(vertexCoords: FloatArray, startIndex: Int, radius: Float) {
        // initialize the ring vertices
        var tickVertexCount = 0
        var tickVertexCoordIndex = 0

        for (i in startIndex until startIndex + NUM_OF_VERTEX_PER_CIRCLE) {
            // The angle is measured from this circle's first vertex, so both circles start on the
            // +x axis.
            val angle = (i - startIndex).toFloat() / NUM_OF_VERTEX_PER_CIRCLE * 2.0f * PI
            vertexCoords[(i * 3) + 0] = CENTER_X + radius * cos(angle).toFloat()
            vertexCoords[(i * 3) + 1] = CENTER_Y + radius * sin(angle).toFloat()
            vertexCoords[(i * 3) + 2] = 0f

            // Every 45th vertex of the middle circle starts a tick mark pointing toward the center.
            if (i - startIndex == TICK_INDEX_IN_CIRCLE_VERTEX * tickVertexCount && radius == MIDDLE_CIRCLE_RADIUS) {
                tickVertexCount++

                tickVertexCoords[tickVertexCoordIndex++] = vertexCoords[(i * 3)]
                tickVertexCoords[tickVertexCoordIndex++] = vertexCoords[(i * 3) + 1]
                tickVertexCoords[tickVertexCoordIndex++] = vertexCoords[(i * 3) + 2]
                // The inner end of each tick is the rim point divided by 1.2. For example, radius
                // 0.5 becomes about 0.417.
                tickVertexCoords[tickVertexCoordIndex++] = vertexCoords[(i * 3)] / 1.2f
                tickVertexCoords[tickVertexCoordIndex++] = vertexCoords[(i * 3) + 1] / 1.2f
                tickVertexCoords[tickVertexCoordIndex++] = vertexCoords[(i * 3) + 2]
            }
        }
    }
}
