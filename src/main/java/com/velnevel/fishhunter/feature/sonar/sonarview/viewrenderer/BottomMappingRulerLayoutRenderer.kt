/*
 * Draws the white tick rulers along both depth edges of the bottom-mapping view as 24 separate
 * line segments per side. updatePositionVertexCoords rebuilds all 48 endpoints for the current
 * orientation and the two depth levels, then copies them into the vertex buffer. draw then renders
 * them with one uniform colour and the MVP matrix. Until the first update, the buffer holds only
 * zeros.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.toFloatBuffer
import com.velnevel.fishhunter.data.MapViewOrientation
import java.nio.FloatBuffer

class BottomMappingRulerLayoutRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String
) : BaseDraw(
    vertexShaderCode,
    fragmentShaderCode
) {


    /**
     * 12 segments per side (11 ticks and one main line) × 2 endpoints × 2 sides, matching what
     * generateVertex writes.
     */
    private val numOfPointsToDraw = 12*4
    /**
     * 144 floats; both branches of generateVertex write every slot, so nothing from an earlier
     * orientation is left behind.
     */
    private val positionVertexArray = FloatArray(numOfPointsToDraw * 3) //x,y,z
    /**
     * Opaque white RGBA bound as a uniform, which is why only the position attribute array is
     * disabled after drawing.
     */
    private val colorVertexArray = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f)

    private val positionVertexBuffer: FloatBuffer = positionVertexArray.toFloatBuffer()

    fun draw(mvpMatrix: FloatArray) {

        useProgram()

        val positionVertexPointer = bindPositionVertexPointer(positionVertexBuffer)
        val colorVertexPointer = bindUniformColorVertexPointer(colorVertexArray)
        bindMvpMatrixVertexPointer(mvpMatrix)

        drawIndividualLines(numOfPointsToDraw, 10f)

        GLES20.glDisableVertexAttribArray(positionVertexPointer)

    }

    fun updatePositionVertexCoords(
        viewOrientation: MapViewOrientation,
        leftMaxDepthCoord: Float,
        rightMaxDepthCoord: Float
    ) {
        generateVertex(
            viewOrientation,
            leftMaxDepthCoord,
            rightMaxDepthCoord
        )

        // put copies all 144 floats and advances the position; resetting it to 0 lets GL start
        // from the first endpoint.
        positionVertexBuffer.put(positionVertexArray)
        positionVertexBuffer.position(0)
    }

    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
    }

    /**
     * Each side gets 11 ticks at z = -1, -0.8, … 1, running outward in x from the edge at ±1, and
     * then one main line from z = -1 to 1. All left points take leftMaxDepthCoord as y, and all
     * right points take rightMaxDepthCoord.
     */
    private fun generateVertex(
        viewOrientation: MapViewOrientation,
        leftMaxDepthCoord: Float,
        rightMaxDepthCoord: Float
    ) {
        when(viewOrientation) {
            MapViewOrientation.FRONT -> {
                var pointIndex = 0
                //left frontal sub-divide line
                for (i in 0..10) {
                    positionVertexArray[pointIndex++] = -1f
                    positionVertexArray[pointIndex++] = leftMaxDepthCoord
                    positionVertexArray[pointIndex++] = -1f+i*0.2f
                    // In FRONT, ticks shorten toward +z: i = 0 ends at -1.1 - 11 × 0.03 = -1.43,
                    // and i = 10 at -1.13. The main line below, from -1.35 to -1.05, has the same
                    // 0.3 slope and stays 0.08 inside the tick ends.
                    positionVertexArray[pointIndex++] = -1.1f-(11-i)*0.030000001f
                    positionVertexArray[pointIndex++] = leftMaxDepthCoord
                    positionVertexArray[pointIndex++] = -1f+i*0.2f
                }
                //left frontal main line
                positionVertexArray[pointIndex++] = -1.3499999f
                positionVertexArray[pointIndex++] = leftMaxDepthCoord
                positionVertexArray[pointIndex++] = -1f
                positionVertexArray[pointIndex++] = -1.05f
                positionVertexArray[pointIndex++] = leftMaxDepthCoord
                positionVertexArray[pointIndex++] = 1f
                //right frontal sub-divide line
                for (i in 0..10) {
                    positionVertexArray[pointIndex++] = 1f
                    positionVertexArray[pointIndex++] = rightMaxDepthCoord
                    positionVertexArray[pointIndex++] = -1f+i*0.2f
                    // The factor -1 turns the offset outward, which mirrors the left side: i = 0
                    // ends at 1.43 and i = 10 at 1.13.
                    positionVertexArray[pointIndex++] = 1.1f-(11-i)*0.030000001f*-1f
                    positionVertexArray[pointIndex++] = rightMaxDepthCoord
                    positionVertexArray[pointIndex++] = -1f+i*0.2f
                }
                //right frontal main line
                positionVertexArray[pointIndex++] = 1.3499999f
                positionVertexArray[pointIndex++] = rightMaxDepthCoord
                positionVertexArray[pointIndex++] = -1f
                positionVertexArray[pointIndex++] = 1.05f
                positionVertexArray[pointIndex++] = rightMaxDepthCoord
                positionVertexArray[pointIndex++] = 1f
            }
            else -> {
                var pointIndex = 0
                //left sub-divide line
                for (i in 0..10) {
                    positionVertexArray[pointIndex++] = -1f
                    positionVertexArray[pointIndex++] = leftMaxDepthCoord
                    positionVertexArray[pointIndex++] = -1f+i*0.2f
                    // The side views use ticks of fixed length 0.1, from ±1 to ±1.1, and a
                    // straight main line at ±1.05 that crosses their middles.
                    positionVertexArray[pointIndex++] = -1.1f
                    positionVertexArray[pointIndex++] = leftMaxDepthCoord
                    positionVertexArray[pointIndex++] = -1f+i*0.2f
                }
                //left main line
                positionVertexArray[pointIndex++] = -1.05f
                positionVertexArray[pointIndex++] = leftMaxDepthCoord
                positionVertexArray[pointIndex++] = -1f
                positionVertexArray[pointIndex++] = -1.05f
                positionVertexArray[pointIndex++] = leftMaxDepthCoord
                positionVertexArray[pointIndex++] = 1f
                //right sub-divide line
                for (i in 0..10) {
                    positionVertexArray[pointIndex++] = 1f
                    positionVertexArray[pointIndex++] = rightMaxDepthCoord
                    positionVertexArray[pointIndex++] = -1f+i*0.2f
                    positionVertexArray[pointIndex++] = 1.1f
                    positionVertexArray[pointIndex++] = rightMaxDepthCoord
                    positionVertexArray[pointIndex++] = -1f+i*0.2f
                }
                //right main line
                positionVertexArray[pointIndex++] = 1.05f
                positionVertexArray[pointIndex++] = rightMaxDepthCoord
                positionVertexArray[pointIndex++] = -1f
                positionVertexArray[pointIndex++] = 1.05f
                positionVertexArray[pointIndex++] = rightMaxDepthCoord
                positionVertexArray[pointIndex++] = 1f
            }
        }
    }
}
