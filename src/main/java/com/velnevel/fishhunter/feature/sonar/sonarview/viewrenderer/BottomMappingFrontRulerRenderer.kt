/*
 * Draws a white ruler as separate line segments at the depth level given by maxDepthCoord: seven
 * evenly spaced ticks from x=-1 to x=1 plus one base line. updatePositionVertexCoords rebuilds all
 * 16 vertices for the current view orientation and copies them into the buffer, which draw then
 * sends as position data under a uniform white color. The FRONT view draws vertical ticks through
 * the depth level; the other views draw ticks that run along z at that depth.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.toFloatBuffer
import com.velnevel.fishhunter.data.MapViewOrientation
import java.nio.FloatBuffer

class BottomMappingFrontRulerRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String
) : BaseDraw(
    vertexShaderCode,
    fragmentShaderCode
) {
    private val coordsPerVertex = 3
    /**
     * 16 vertices come from 7 ticks with 2 ends each plus the 2 ends of the base line.
     */
    private val vertexCount = 16
    private val numOfPointsToDraw = vertexCount
    /**
     * Stays all zeros until the first updatePositionVertexCoords call.
     */
    private val positionVertexCoords = FloatArray(vertexCount * coordsPerVertex)
    private val colorVertexCoords = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f) // White color

    // Float Buffer
    private val positionVertexBuffer: FloatBuffer =
        positionVertexCoords.toFloatBuffer()

    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
    }

    /**
     * Must run before draw, and again whenever the orientation or depth changes.
     */
    fun updatePositionVertexCoords(
        viewOrientation: MapViewOrientation,
        maxDepthCoord: Float,
    ) {
        generateVertex(viewOrientation, maxDepthCoord)

        positionVertexBuffer.apply {
            put(positionVertexCoords)
            position(0)
        }
    }

    fun draw(mvpMatrix: FloatArray) {

        useProgram()

        val positionVertexHandle: Int = bindPositionVertexPointer(positionVertexBuffer)

        val colorVertexHandle: Int = bindUniformColorVertexPointer(colorVertexCoords)

        bindMvpMatrixVertexPointer(mvpMatrix)

        // All 16 vertices are used as 8 start and end pairs, drawn 5 units wide.
        drawIndividualLines(
            numOfPointsToDraw = numOfPointsToDraw,
            lineWidth = 5.0f
        )

        GLES20.glDisableVertexAttribArray(positionVertexHandle)
    }

    private fun generateVertex(
        viewOrientation: MapViewOrientation,
        maxDepthCoord: Float,
    ) {
        when (viewOrientation) {
            MapViewOrientation.FRONT -> {
                var index = 0
                for (i in 0..6) {
                    // x steps by one third: -1, -0.667, -0.333, 0, 0.333, 0.667, and i=6 gives 1.
                    val x = -1f + (i * 0.33333334f)
                    // Tick mark
                    positionVertexCoords[index++] = x
                    // In FRONT each tick spans 0.05 above and below the depth level, at z=1.01,
                    // just beyond the z=1 face.
                    positionVertexCoords[index++] = maxDepthCoord + 0.05f
                    positionVertexCoords[index++] = 1.01f

                    positionVertexCoords[index++] = x
                    positionVertexCoords[index++] = maxDepthCoord - 0.05f
                    positionVertexCoords[index++] = 1.01f
                }
                // Base line
                positionVertexCoords[index++] = -1f
                positionVertexCoords[index++] = maxDepthCoord
                positionVertexCoords[index++] = 1.01f

                positionVertexCoords[index++] = 1f
                positionVertexCoords[index++] = maxDepthCoord
                positionVertexCoords[index++] = 1.01f
            }
            else -> {
                var index = 0
                for (i in 0..6) {
                    val x = -1f + (i * 0.33333334f)
                    // Tick mark
                    positionVertexCoords[index++] = x
                    // In the other views a tick stays at the depth level and runs from z=1.01 to
                    // z=1.11.
                    positionVertexCoords[index++] = maxDepthCoord
                    positionVertexCoords[index++] = 1.01f

                    positionVertexCoords[index++] = x
                    positionVertexCoords[index++] = maxDepthCoord
                    positionVertexCoords[index++] = 1.11f
                }
                // Base line
                positionVertexCoords[index++] = -1f
                positionVertexCoords[index++] = maxDepthCoord
                // The base line lies at z=1.06, halfway along the ticks.
                positionVertexCoords[index++] = 1.06f

                positionVertexCoords[index++] = 1f
                positionVertexCoords[index++] = maxDepthCoord
                positionVertexCoords[index++] = 1.06f
            }
        }
    }
}
