/*
 * Draws a terrain strip two vertex rows deep and gridWidth columns wide as indexed triangles in
 * one flat colour, using a vertex buffer object and an index buffer object. The index data and
 * both buffers are created in init from a zeroed height map, updateMapGrid later replaces the
 * vertex data, and releaseVertexBuffer deletes both buffers.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.COORDS_PER_POSITION_VERTEX
import com.velnevel.fishhunter.core.utils.createIndexData

class Fishing3DBottomRenderer(vertexShaderCode: String, fragmentShaderCode: String, gridWidth: Int) :
    BaseDraw(vertexShaderCode, fragmentShaderCode, shouldAttachShaders = true) {
    private val arrayWidth = gridWidth
    private val arrayHeight = 2
    private val numElements: Int

    /**
     * Three floats per vertex for 2 * gridWidth vertices, all zero until updateMapGrid supplies
     * data.
     */
    private val heightmapVertices = FloatArray(arrayWidth * arrayHeight * 3)
    private val indexVertices: ShortArray
    /**
     * Opaque black, used for every triangle.
     */
    private val colorVertices = floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)
    private val vertexBufferObject: VertexBufferObject
    private val indexBufferObject: IndexBufferObject
    private val indexObjectId: Int


    /**
     * numElements must be set first because createIndexData takes it as the index count.
     */
    init {
        this.numElements = calculateNumElements()
        this.indexVertices = createIndexData(arrayWidth, arrayHeight, numElements)
        this.vertexBufferObject = VertexBufferObject(heightmapVertices)
        this.indexBufferObject = IndexBufferObject(indexVertices)
        this.indexObjectId = indexBufferObject.bufferId
    }

    fun draw(mvpMatrix: FloatArray) {
        val program = useProgram()
        // The attribute location is looked up by name on each draw, from the program id that
        // useProgram returns.
        val aPositionLocation = GLES20.glGetAttribLocation(program, "a_Position")
        vertexBufferObject.setVertexAttributePointer(
            0,
            aPositionLocation,
            COORDS_PER_POSITION_VERTEX,
            0
        )

        val aColorHandle: Int = bindUniformColorVertexPointer(colorVertices)

        vertexBufferObject.bindBuffer()
        bindMvpMatrixVertexPointer(mvpMatrix)

        // Draws numElements indices from the index buffer; with gridWidth 1 this is 0 and nothing
        // is drawn.
        drawIndexedTriangles(indexObjectId, numElements)

        vertexBufferObject.unBindBuffer()

        // Done drawing.
        GLES20.glDisableVertexAttribArray(aPositionLocation)
    }


    /**
     * Example: gridWidth 100 gives 99 squares times 6, which is 594 indices.
     */
    private fun calculateNumElements(): Int {
        // There should be 6 indices for every "square" in the terrain.
        // The number of squares is one less than the number of vertices in each
        // direction.
        return ((arrayWidth - 1) * (arrayHeight - 1) * 2 * 3)
    }

    /**
     * The index data was built for gridWidth * 2 vertices, so new data should cover that many
     * vertices, 6 * gridWidth floats.
     */
    fun updateMapGrid(newHeightMapVertices: FloatArray) {
        vertexBufferObject.updateBufferData(newHeightMapVertices)
    }


    /**
     * Deletes both buffer objects made in init, which draw binds and reads from.
     */
    override fun releaseVertexBuffer() {
        vertexBufferObject.releaseAndDeleteBuffer()
        indexBufferObject.releaseAndDeleteBuffer()
    }

}
