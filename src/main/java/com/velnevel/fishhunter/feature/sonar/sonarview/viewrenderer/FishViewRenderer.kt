/*
 * Draws connected lines through caller-supplied vertices, each with its own colour, from
 * fixed-size position and colour buffers. setPositionVertex and setColorVertex replace the data,
 * and draw binds both, applies the matrix and passes numberOfPointToDraw and dataWidth, as a
 * float, to drawContinuesLines.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.toFloatBuffer
import java.nio.FloatBuffer

class FishViewRenderer(vertexShaderCode: String, fragmentShaderCode: String) :
    BaseDraw(vertexShaderCode, fragmentShaderCode) {

    /**
     * Capacity is fixed at 3000 position floats and 4000 colour floats; the setters reject
     * anything larger.
     */
    private val positionVertexArray = FloatArray(3000)
    private val colorVertexArray = FloatArray(4000)

    private var positionVertexBuffer: FloatBuffer = positionVertexArray.toFloatBuffer()
    private var colorVertexBuffer: FloatBuffer = colorVertexArray.toFloatBuffer()

    /**
     * An oversized array is silently ignored and the previous data stays. clear puts the write
     * position back at 0, but floats past the new array's end keep older values, so
     * numberOfPointToDraw must stay within what the latest arrays hold.
     */
    fun setPositionVertex(newPositionVertexArray: FloatArray) {
        if (newPositionVertexArray.size <= positionVertexArray.size) {
            positionVertexBuffer.clear() // MAKE SURE OUR BUFFERS ARE EMPTY
            positionVertexBuffer.put(newPositionVertexArray)
            positionVertexBuffer.position(0)
        }
    }

    fun setColorVertex(newColorVertexArray: FloatArray) {
        if (newColorVertexArray.size <= colorVertexArray.size) {
            colorVertexBuffer.clear() // MAKE SURE OUR BUFFERS ARE EMPTY
            colorVertexBuffer.put(newColorVertexArray)
            colorVertexBuffer.position(0)

        }
    }

    fun draw(mvpMatrix: FloatArray, dataWidth: Int, numberOfPointToDraw: Int) { // The matrix must be included as a modifier of position

        useProgram()
        val aPositionHandle: Int = bindPositionVertexPointer(positionVertexBuffer)
        val aColorHandle: Int = bindColorVertexPointer(colorVertexBuffer)

        bindMvpMatrixVertexPointer(mvpMatrix)

        drawContinuesLines(numberOfPointToDraw, dataWidth.toFloat()) // Draw the fishLine

        GLES20.glDisableVertexAttribArray(aPositionHandle)
        GLES20.glDisableVertexAttribArray(aColorHandle)

    }

    /**
     * Resets position and limit only; the stored floats remain until the next setter call
     * overwrites them.
     */
    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        colorVertexBuffer.clear()
    }

}
