/*
 * Draws the side wall of the bottom map as a two-row mesh of opaque black triangles held in GPU
 * buffer objects. The mesh is sized from the grid dimensions at construction. updateMapGrid
 * replaces the vertex positions, and updateIndexArray rebuilds the index data and element count
 * that draw then uses. Colours are built once and never change.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.COORDS_PER_COLOR_VERTEX
import com.velnevel.fishhunter.core.utils.COORDS_PER_POSITION_VERTEX
import com.velnevel.fishhunter.core.utils.createIndexData

class BottomMappingSideWallRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String,
    gridWidth: Int,
    gridHeight: Int
) : BaseDraw(
    vertexShaderCode,
    fragmentShaderCode,
    shouldAttachShaders = true
) {
    /**
     * Number of vertex columns in the strip; for example, a 10×10 grid gives (10 + 10)·2 − 3 = 37
     * columns.
     */
    private val arrayWidth = (gridWidth + gridHeight) * 2 - 3
    /**
     * Two rows of vertices, joined into a single row of quads.
     */
    private val arrayHeight = 2
    /**
     * Mutable because updateIndexArray changes it, and draw passes it as the index count; 37
     * columns give 36·2·3 = 216.
     */
    private var numElements = calculateNumElements(arrayWidth)

    /**
     * Three floats per vertex, all zero until updateMapGrid supplies real positions.
     */
    private val heightmapVertices =
        FloatArray(arrayWidth * arrayHeight * 3)
    private val indexVertices =
        createIndexData(arrayWidth, arrayHeight, numElements)

    /**
     * One RGBA colour per vertex, fixed for the renderer's lifetime.
     */
    private val colorVertices = createColorData()

    private val vertexBufferObject = VertexBufferObject(heightmapVertices)
    private val colorBufferObject = VertexBufferObject(colorVertices)
    private val indexBufferObject = IndexBufferObject(indexVertices)

    private val indexObjectId = indexBufferObject.bufferId

    /**
     * Attribute locations are looked up by name on every call and linked to the position and
     * colour buffers before the matrix is set and the indexed triangles are drawn. Buffers are
     * unbound and attributes disabled afterwards so later renderers do not inherit these bindings.
     */
    fun draw(mvpMatrix: FloatArray) {
        val programId = useProgram()

        // Bind the data for drawing.
        val aPositionLocation = GLES20.glGetAttribLocation(programId, "a_Position")
        vertexBufferObject.setVertexAttributePointer(
            0,
            aPositionLocation,
            COORDS_PER_POSITION_VERTEX,
            0
        )
        val aColorLocation = GLES20.glGetAttribLocation(programId, "a_Color")
        colorBufferObject.setVertexAttributePointer(
            0,
            aColorLocation,
            COORDS_PER_COLOR_VERTEX,
            0
        )

        vertexBufferObject.bindBuffer()
        colorBufferObject.bindBuffer()

        bindMvpMatrixVertexPointer(mvpMatrix)

        drawIndexedTriangles(indexObjectId, numElements)

        vertexBufferObject.unBindBuffer()
        colorBufferObject.unBindBuffer()
        GLES20.glDisableVertexAttribArray(aPositionLocation)
        GLES20.glDisableVertexAttribArray(aColorLocation)
    }

    /**
     * Replaces the strip's vertex positions; the index data addresses vertices by their place in
     * this array.
     */
    fun updateMapGrid(
        newHeightMapVertices: FloatArray
    ) {
        vertexBufferObject.updateBufferData(
            newHeightMapVertices
        )
    }

    /**
     * Rebuilds the indices for a strip of width columns and stores the matching element count, so
     * the next draw renders width − 1 quads.
     */
    fun updateIndexArray(width: Int) {
        numElements = calculateNumElements(width)
        indexBufferObject.updateBufferData(
            createIndexData(width, arrayHeight, numElements)
        )
    }

    // Two triangles of three indices for each grid cell.
    private fun calculateNumElements(width: Int) =
        ((width - 1) * (arrayHeight - 1) * 2) * 3

    /**
     * Writes four floats per vertex for both rows: RGBA 0, 0, 0, 1, which is opaque black.
     */
    private fun createColorData(): FloatArray {
        val colors = FloatArray(arrayWidth * arrayHeight * 4)
        var currentOffset = 0

        for (row in 0 until arrayHeight) {
            for (column in 0 until arrayWidth) {
                colors[currentOffset++] = 0f
                colors[currentOffset++] = 0f
                colors[currentOffset++] = 0f
                colors[currentOffset++] = 1f
            }
        }

        return colors
    }

    /**
     * Releases all three buffer objects through releaseAndDeleteBuffer.
     */
    override fun releaseVertexBuffer() {
        vertexBufferObject.releaseAndDeleteBuffer()
        colorBufferObject.releaseAndDeleteBuffer()
        indexBufferObject.releaseAndDeleteBuffer()
    }
}
