/*
 * Builds a fixed ring of 1000 radial line segments running from radius 0.5 to 0.7 at z -0.5, and
 * draws them with per-vertex colors supplied through setColorVertex. The geometry is computed once
 * in init, and only the color buffer changes between frames.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20

import com.velnevel.fishhunter.core.utils.toFloatBuffer

import java.nio.FloatBuffer

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class FlasherDataRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String
) : BaseDraw(vertexShaderCode, fragmentShaderCode) {

    companion object {
        private const val INNER_CIRCLE_RADIUS = 0.5f
        private const val OUTER_CIRCLE_RADIUS = 0.7f
    }

    /**
     * Two vertices for each of 1000 spokes; draw passes this value as the vertex count.
     */
    private val vertexPointsPerPing = 2000
    private val positionVertexArray = FloatArray(vertexPointsPerPing * 3)
    private val colorVertexArray = FloatArray(vertexPointsPerPing * 4)

    private val positionVertexBuffer: FloatBuffer
    private val colorVertexBuffer: FloatBuffer

    init {
        // Each step adds one line from the inner circle to the outer circle.
        for (i in 0 until 1000) {
            // The angle advances by 2π/1000 per spoke. sin gives x and cos gives y, so spoke 0
            // points along +y and later spokes turn toward +x.
            val angle = i.toFloat() / 1000 * 2.0f * PI
            positionVertexArray[i * 6] =
                INNER_CIRCLE_RADIUS * sin(angle).toFloat()
            positionVertexArray[i * 6 + 1] =
                INNER_CIRCLE_RADIUS * cos(angle).toFloat()
            positionVertexArray[i * 6 + 2] =
                -0.5f
            positionVertexArray[i * 6 + 3] =
                OUTER_CIRCLE_RADIUS * sin(angle).toFloat()
            positionVertexArray[i * 6 + 4] =
                OUTER_CIRCLE_RADIUS * cos(angle).toFloat()
            positionVertexArray[i * 6 + 5] =
                -0.5f
        }

        positionVertexBuffer = positionVertexArray.toFloatBuffer()
        colorVertexBuffer = colorVertexArray.toFloatBuffer()
    }

    fun setColorVertex(newColorVertexArray: FloatArray) {
        // Arrays longer than 2000 RGBA entries (8000 floats) are ignored. Shorter arrays overwrite
        // only the leading vertices.
        if (newColorVertexArray.count() <= colorVertexArray.count()) {
            colorVertexBuffer.put(newColorVertexArray)
            // Rewinds the buffer so the next put and the GL read both start at the first vertex.
            colorVertexBuffer.position(0)
        }
    }

    fun draw(mvpMatrix: FloatArray) {
        useProgram()
        val positionHandle = bindPositionVertexPointer(positionVertexBuffer)
        val colorHandle = bindColorVertexPointer(colorVertexBuffer)
        bindMvpMatrixVertexPointer(mvpMatrix)
        drawIndividualLines(vertexPointsPerPing)

        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(colorHandle)
    }

    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        colorVertexBuffer.clear()
    }
}
