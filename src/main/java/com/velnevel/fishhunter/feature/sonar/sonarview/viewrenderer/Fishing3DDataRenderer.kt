/*
 * Draws a grid-shaped surface of gridWidth by gridHeight vertices as indexed triangles, lit from a
 * light position and tinted by a color code. Position, normal and color data live in three
 * separate vertex buffer objects, and the triangle indices live in an IndexBufferObject. Callers
 * push fresh data through the update methods and then call draw, which binds the shader
 * attributes, sets the uniforms and issues one indexed draw of numElements indices.
 * releaseVertexBuffer deletes all four GL buffers, so draw must not follow it.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20

import com.velnevel.fishhunter.core.utils.COORDS_PER_COLOR_VERTEX_WITHOUT_ALPHA
import com.velnevel.fishhunter.core.utils.COORDS_PER_NORMAL_VERTEX
import com.velnevel.fishhunter.core.utils.COORDS_PER_POSITION_VERTEX
import com.velnevel.fishhunter.core.utils.createIndexData

import kotlin.math.max

class Fishing3DDataRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String,
    private val gridWidth: Int,
    gridHeight: Int
) : BaseDraw(vertexShaderCode, fragmentShaderCode, true) {

    private val heightmapVertices: FloatArray
    private val normalVertices: FloatArray
    private val colorVertices: FloatArray
    private val indexVertices: ShortArray
    /**
     * Number of indices to draw: two triangles per grid cell and three indices per triangle. It
     * only grows, as updateIndexArray shows.
     */
    private var numElements: Int

    private val vertexBufferObject: VertexBufferObject
    private val normalBufferObject: VertexBufferObject
    private val colorBufferObject: VertexBufferObject
    private val indexBufferObject: IndexBufferObject

    /**
     * Read once here. IndexBufferObject.updateBufferData refills the same buffer id, so this value
     * stays valid after index updates.
     */
    private val indexObjectId: Int

    init {
        numElements = calculateNumElements(gridHeight)
        // Three floats per vertex. The arrays start zero-filled and only size and seed the GL
        // buffers; real data arrives later through the update methods.
        heightmapVertices = FloatArray(gridWidth * gridHeight * 3)
        normalVertices = FloatArray(gridWidth * gridHeight * 3)
        colorVertices = FloatArray(gridWidth * gridHeight * 3)
        indexVertices = createIndexData(gridWidth, gridHeight, numElements)

        vertexBufferObject = VertexBufferObject(heightmapVertices)
        normalBufferObject = VertexBufferObject(normalVertices)
        colorBufferObject = VertexBufferObject(colorVertices)

        indexBufferObject = IndexBufferObject(indexVertices)
        indexObjectId = indexBufferObject.bufferId
    }

    fun draw(
        mvpMatrix: FloatArray,
        mvMatrix: FloatArray,
        lightPosInEyeSpace: FloatArray,
        colorCode: Int
    ) {
        // Attribute locations are looked up on the program that useProgram returns, so the program
        // must be active before the attribute pointers are set.
        bindData(useProgram())

        vertexBufferObject.bindBuffer()
        normalBufferObject.bindBuffer()
        colorBufferObject.bindBuffer()

        bindUniformColorCodePointer(colorCode)
        bindMvMatrixVertexPointer(mvMatrix)
        bindMvpMatrixVertexPointer(mvpMatrix)
        bindLightPositionPointer(lightPosInEyeSpace)
        drawIndexedTriangles(indexObjectId, numElements)

        vertexBufferObject.unBindBuffer()
        normalBufferObject.unBindBuffer()
        colorBufferObject.unBindBuffer()
    }

    private fun bindData(program: Int) {
        val positionAttributeHandle =
            GLES20.glGetAttribLocation(program, "a_Position")
        vertexBufferObject.setVertexAttributePointer(
            0,
            positionAttributeHandle,
            COORDS_PER_POSITION_VERTEX,
            0
        )

        val normalAttributeHandle =
            GLES20.glGetAttribLocation(program, "a_Normal")
        normalBufferObject.setVertexAttributePointer(
            0,
            normalAttributeHandle,
            COORDS_PER_NORMAL_VERTEX,
            0
        )

        val colorAttributeHandle =
            GLES20.glGetAttribLocation(program, "a_Color")
        colorBufferObject.setVertexAttributePointer(
            0,
            colorAttributeHandle,
            COORDS_PER_COLOR_VERTEX_WITHOUT_ALPHA,
            0
        )
    }

    private fun calculateNumElements(currentHeight: Int): Int {
        // Example: gridWidth 4 with 3 rows gives 3 * 2 = 6 cells, which is 12 triangles or 36
        // indices.
        return ((gridWidth - 1) * (currentHeight - 1) * 2) * 3
    }

    fun updatePositionVertices(positionVertices: FloatArray) {
        vertexBufferObject.updateBufferData(positionVertices)
    }

    fun updateNormalArray(normalVertices: FloatArray) {
        normalBufferObject.updateBufferData(normalVertices)
    }

    fun updateColorArray(colorVertices: FloatArray) {
        colorBufferObject.updateBufferData(colorVertices)
    }

    fun updateIndexArray(currentHeight: Int) {
        // max keeps the count from shrinking when currentHeight drops. The larger count is passed
        // to createIndexData and is also what draw uses.
        numElements = max(numElements, calculateNumElements(currentHeight))
        indexBufferObject.updateBufferData(createIndexData(gridWidth, currentHeight, numElements))
    }

    override fun releaseVertexBuffer() {
        vertexBufferObject.releaseAndDeleteBuffer()
        normalBufferObject.releaseAndDeleteBuffer()
        colorBufferObject.releaseAndDeleteBuffer()
        indexBufferObject.releaseAndDeleteBuffer()
    }
}
