/*
 * Feeds a position buffer and a color buffer to the shader program and draws them through
 * drawContinuesLines. Each GL buffer is created once at a fixed size and then refilled in place.
 * Callers upload new data with setPositionVertex and setColorVertex, then call draw with the GL
 * context current. After releaseVertexBuffer deletes both buffers, the renderer must not draw
 * again.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.COORDS_PER_COLOR_VERTEX_WITHOUT_ALPHA
import com.velnevel.fishhunter.core.utils.COORDS_PER_POSITION_VERTEX_WITHOUT_Z

class RawDataRenderer(vertexShaderCode: String, fragmentShaderCode: String) :
    BaseDraw(vertexShaderCode, fragmentShaderCode) {

    /**
     * These sizes only fix each GL buffer's capacity. Later updates must fit in 2000 and 3000
     * floats, and any part they leave out keeps its earlier values.
     */
    private val positionVertexArray = FloatArray(2000)
    private val colorVertexArray = FloatArray(3000)
    private val positionBufferObject: VertexBufferObject = VertexBufferObject(positionVertexArray)
    private val colorBufferObject: VertexBufferObject = VertexBufferObject(colorVertexArray)

    fun setPositionVertex(newPositionVertexArray: FloatArray) {
        positionBufferObject.updateBufferData(newPositionVertexArray)
    }

    fun setColorVertex(newColorVertexArray: FloatArray) {
        colorBufferObject.updateBufferData(newColorVertexArray)
    }

    fun draw(mvpMatrix: FloatArray, dataWidth: Int) {
        val program = useProgram()

        // glGetAttribLocation returns -1 when the linked shader has no attribute of this name, so
        // the names must match the vertex shader.
        val attr_a_PositionLocation = GLES20.glGetAttribLocation(program, "a_Position")
        positionBufferObject.setVertexAttributePointer(
            0,
            attr_a_PositionLocation,
            COORDS_PER_POSITION_VERTEX_WITHOUT_Z,
            0
        )

        val attr_a_ColorLocation = GLES20.glGetAttribLocation(program, "a_Color")
        colorBufferObject.setVertexAttributePointer(
            0,
            attr_a_ColorLocation,
            COORDS_PER_COLOR_VERTEX_WITHOUT_ALPHA,
            0
        )

        positionBufferObject.bindBuffer()
        colorBufferObject.bindBuffer()

        bindMvpMatrixVertexPointer(mvpMatrix)

        drawContinuesLines(1000, dataWidth.toFloat())

        positionBufferObject.unBindBuffer()
        colorBufferObject.unBindBuffer()

        // Disabling both arrays stops later draws with other programs from reading these attribute
        // slots.
        GLES20.glDisableVertexAttribArray(attr_a_PositionLocation)
        GLES20.glDisableVertexAttribArray(attr_a_ColorLocation)
    }

    override fun releaseVertexBuffer() {
        positionBufferObject.releaseAndDeleteBuffer()
        colorBufferObject.releaseAndDeleteBuffer()
    }
}
