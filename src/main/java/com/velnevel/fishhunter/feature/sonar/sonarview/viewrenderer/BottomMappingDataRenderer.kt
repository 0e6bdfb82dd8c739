/*
 * Draws a bottom-mapping surface as indexed triangles over a grid of points, with separate GPU
 * buffers for positions, normals and per-vertex colors. The buffers start zero-filled at three
 * floats per grid point, and the update methods replace their contents as new map data arrives.
 * Each draw looks up the attribute locations on the active program, binds all three buffers, sets
 * the color code, matrices and light position, and then draws only as many triangles as the filled
 * rows need. releaseVertexBuffer deletes all four buffer objects, so the instance must not be
 * drawn after it.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.COORDS_PER_COLOR_VERTEX_WITHOUT_ALPHA
import com.velnevel.fishhunter.core.utils.COORDS_PER_NORMAL_VERTEX
import com.velnevel.fishhunter.core.utils.COORDS_PER_POSITION_VERTEX
import com.velnevel.fishhunter.core.utils.createIndexData

class BottomMappingDataRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String,
    private val gridWidth: Int,
    gridHeight: Int
) : BaseDraw(vertexShaderCode, fragmentShaderCode, shouldAttachShaders = true) {

    /**
     * Triangle-index count for the full grid height. It is used only to build the index data,
     * while draw recomputes a count from the current row count.
     */
    private var numElements: Int
    private var heightmapVertices: FloatArray
    private var normalVertices: FloatArray
    private var colorVertices: FloatArray
    private var indexVertices: ShortArray
    private val vertexBufferObject: VertexBufferObject
    private val normalBufferObject: VertexBufferObject
    private val colorBufferObject: VertexBufferObject
    private val indexBufferObject: IndexBufferObject
    private val indexObjectId: Int

    init {
        // Each array holds one three-component entry per grid point, so a 10 x 20 grid gets 600
        // floats per array.
        numElements = calculateNumElements(gridHeight)
        // XYZ vector
        heightmapVertices = FloatArray(gridWidth * gridHeight * 3)
        normalVertices = FloatArray(gridWidth * gridHeight * 3)
        colorVertices = FloatArray(gridWidth * gridHeight * 3)
        indexVertices = createIndexData(gridWidth, gridHeight, numElements)

        // Create buffers.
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
        numOfRows: Int,
        colorCode: Int
    ) {
        // Bind Attributes
        bindData(useProgram())
        vertexBufferObject.bindBuffer()
        normalBufferObject.bindBuffer()
        colorBufferObject.bindBuffer()
        bindUniformColorCodePointer(colorCode)
        bindMvMatrixVertexPointer(mvMatrix)
        bindMvpMatrixVertexPointer(mvpMatrix)
        bindLightPositionPointer(lightPosInEyeSpace)
        // Only the first numOfRows rows are drawn. For example, with gridWidth 4 and numOfRows 3
        // this is 3 * 2 * 6 = 36 indices, and a single row yields 0.
        drawIndexedTriangles(indexObjectId, calculateNumElements(numOfRows))
        vertexBufferObject.unBindBuffer()
        normalBufferObject.unBindBuffer()
        colorBufferObject.unBindBuffer()
    }

    private fun bindData(programId: Int) {
        // Bind Vertex Position Data
        val positionAttributeLocation = GLES20.glGetAttribLocation(programId, "a_Position")
        // Each attribute reads tightly packed data from offset 0 of its own buffer, so the three
        // arrays must list vertices in the same order.
        vertexBufferObject.setVertexAttributePointer(0, positionAttributeLocation, COORDS_PER_POSITION_VERTEX, 0)
        // Bind Normal Data
        val normalAttributeLocation = GLES20.glGetAttribLocation(programId, "a_Normal")
        normalBufferObject.setVertexAttributePointer(0, normalAttributeLocation, COORDS_PER_NORMAL_VERTEX, 0)
        // Bind Color Vertex Data
        val colorAttributeLocation = GLES20.glGetAttribLocation(programId, "a_Color")
        colorBufferObject.setVertexAttributePointer(0, colorAttributeLocation, COORDS_PER_COLOR_VERTEX_WITHOUT_ALPHA, 0)
    }

    /**
     * Each grid cell between adjacent rows and columns is split into two triangles of three
     * indices each. For example, gridWidth 4 and height 3 gives 3 * 2 cells * 6 = 36.
     */
    private fun calculateNumElements(currentHeight: Int): Int =
        (gridWidth - 1) * (currentHeight - 1) * 2 * 3

    /**
     * The positions are expected in the same vertex order and layout as the zero-filled array
     * created in init.
     */
    fun updateMapGrid(positionVertices: FloatArray) {
        vertexBufferObject.updateBufferData(positionVertices)
    }

    fun updateNormalArray(normalVertices: FloatArray) {
        normalBufferObject.updateBufferData(normalVertices)
    }

    fun updateColorArray(colorVertices: FloatArray) {
        colorBufferObject.updateBufferData(colorVertices)
    }

    override fun releaseVertexBuffer() {
        vertexBufferObject.releaseAndDeleteBuffer()
        normalBufferObject.releaseAndDeleteBuffer()
        colorBufferObject.releaseAndDeleteBuffer()
        indexBufferObject.releaseAndDeleteBuffer()
    }

}
