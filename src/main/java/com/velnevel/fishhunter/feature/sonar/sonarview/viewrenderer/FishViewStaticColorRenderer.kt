/*
 * Draws connected lines like FishViewRenderer but in one fixed RGBA colour passed as a uniform, so
 * only a position buffer is kept and updated.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.toFloatBuffer
import java.nio.FloatBuffer

class FishViewStaticColorRenderer(vertexShaderCode: String, fragmentShaderCode: String) :
    BaseDraw(vertexShaderCode, fragmentShaderCode) {


    private val positionVertexArray = FloatArray(3000)
    /**
     * One colour for every vertex, with alpha 1.0.
     */
    private val colorVertexArray = floatArrayOf(0.941f, 0.659f, 0.082f, 1.0f)

    private var positionVertexBuffer: FloatBuffer = positionVertexArray.toFloatBuffer()

    /**
     * Arrays over 3000 floats are ignored; positions past the new array's end keep older values,
     * so numberOfPointToDraw must not reach into them.
     */
    fun setPositionVertex(newPositionVertexArray: FloatArray) {
        if (newPositionVertexArray.size <= positionVertexArray.size) {
            positionVertexBuffer.clear() // MAKE SURE OUR BUFFERS ARE EMPTY
            positionVertexBuffer.put(newPositionVertexArray)
            positionVertexBuffer.position(0)
        }
    }

    fun draw(mvpMatrix: FloatArray, dataWidth: Int, numberOfPointToDraw: Int) { // The matrix must be included as a modifier of position

        useProgram()
        val aPositionHandle: Int = bindPositionVertexPointer(positionVertexBuffer)
        val aColorHandle: Int = bindUniformColorVertexPointer(colorVertexArray)

        bindMvpMatrixVertexPointer(mvpMatrix)

        drawContinuesLines(numberOfPointToDraw, dataWidth.toFloat()) // Draw the fishLine

        GLES20.glDisableVertexAttribArray(aPositionHandle)

    }

    /**
     * Only the position buffer exists here; clear resets its position and limit without erasing
     * data.
     */
    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
    }

}
