/*
 * Draws a grid of weeds, one textured quad per grid cell, using the WEED bitmap as a static
 * texture. GL buffers for positions, texture coordinates and indices are sized at construction for
 * gridWidth * gridHeight quads. updateMapGrid refills those buffers, and draw then renders a given
 * number of quads through the index buffer. The quads share one texture mapping and differ only in
 * position.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.graphics.Bitmap
import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.COORDS_PER_POSITION_VERTEX
import com.velnevel.fishhunter.core.utils.COORDS_PER_TEXTURE_QUAD_VERTEX
import kotlin.math.min

class WeedFor3DRenderer(
    vertexShaderCode: String, fragmentShaderCode: String, private val gridWidth: Int,
    private val gridHeight: Int, weedBitmap: Bitmap
) :
    BaseDraw(
        vertexShaderCode, fragmentShaderCode, true,
        TextureType.StaticTexture(weedBitmap, SonarTexture.WEED)
    ) {
    /**
     * 12 floats per cell. This array only sets the position buffer's capacity, so arrays passed to
     * updateMapGrid must not be longer.
     */
    private val weedsVertices = FloatArray(gridWidth * gridHeight * 12)
    private val textureQuadArray =
        generateTextureCoordsArray(gridWidth * gridHeight)
    private val indexVertices = createIndexData(gridWidth * gridHeight)
    private val vertexBufferObject = VertexBufferObject(weedsVertices)
    private val textureBufferObject = VertexBufferObject(textureQuadArray)
    private val indexBufferObject: IndexBufferObject = IndexBufferObject(indexVertices)

    /**
     * Each quad takes six indices, so 5 weeds draw 30. numOfWeeds should stay at or below
     * gridWidth * gridHeight, the number of index sets the buffer was sized for.
     */
    fun draw(mvpMatrix: FloatArray, numOfWeeds: Int) {
        val program = useProgram()
        bindData(program)
        bindTexture()

        vertexBufferObject.bindBuffer()
        textureBufferObject.bindBuffer()
        bindMvpMatrixVertexPointer(mvpMatrix)
        bindUniformTextureUnitPointer()

        drawIndexedTriangles(indexBufferObject.bufferId, numOfWeeds * 6)

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        vertexBufferObject.unBindBuffer()
        textureBufferObject.unBindBuffer()
    }

    private fun bindData(program: Int) {
        // Bind Vertices
        val attr_a_PositionLocation = GLES20.glGetAttribLocation(program, "a_Position")
        vertexBufferObject.setVertexAttributePointer(
            0,
            attr_a_PositionLocation,
            COORDS_PER_POSITION_VERTEX,
            0
        )

        // Bind Texture
        val attr_a_TextureLocation = GLES20.glGetAttribLocation(program, "a_TextureCoordinates")
        textureBufferObject.setVertexAttributePointer(
            0,
            attr_a_TextureLocation,
            COORDS_PER_TEXTURE_QUAD_VERTEX,
            0
        )
    }

    fun updateMapGrid(newHeightMapVertices: FloatArray, numOfWeeds: Int) {

        vertexBufferObject.updateBufferData(newHeightMapVertices)
        // With zero or a negative count only positions change, and texture coordinates and indices
        // stay as last uploaded.
        if (numOfWeeds > 0) {
            // It could happen that numOfWeeds is more than gridWidth * gridHeight
            val reportedNumOfWeeds = min(numOfWeeds, gridWidth * gridHeight)

            // The clamped count keeps these arrays within the sizes the buffers were created with.
            // Shorter uploads leave earlier values in the tail.
            textureBufferObject.updateBufferData(generateTextureCoordsArray(reportedNumOfWeeds))
            val indices = createIndexData(reportedNumOfWeeds)
            indexBufferObject.updateBufferData(indices)
        }
    }

    /**
     * Each quad's four vertices get (1,0), (1,1), (0,1), (0,0) in that order, 8 floats per quad,
     * so 3 weeds give 24 floats.
     */
    private fun generateTextureCoordsArray(numOfWeeds: Int): FloatArray {
        val textureCoords = FloatArray(8 * numOfWeeds)

        var offset = 0
        for (i in 0 until numOfWeeds) {
            textureCoords[offset++] = 1f
            textureCoords[offset++] = 0f
            textureCoords[offset++] = 1f
            textureCoords[offset++] = 1f
            textureCoords[offset++] = 0f
            textureCoords[offset++] = 1f
            textureCoords[offset++] = 0f
            textureCoords[offset++] = 0f
        }

        return textureCoords
    }

    /**
     * Each weed gives two triangles, (s, s+1, s+2) and (s+2, s+3, s). For example, weed 2 starts
     * at 8 and gives 8,9,10,10,11,8. Short indices bound how large the grid can be.
     */
    private fun createIndexData(numOfWeeds: Int): ShortArray {
        // Indices reach 4 * numOfWeeds - 1, so they fit a Short only up to 8192 weeds, since 4 *
        // 8192 - 1 = 32767. Past that, toShort wraps to negative values.
        val indexData = ShortArray(6 * numOfWeeds)

        var offset = 0

        for (i in 0 until numOfWeeds) {
            val start = 4 * i

            indexData[offset++] = (start).toShort()
            indexData[offset++] = (start + 1).toShort()
            indexData[offset++] = (start + 2).toShort()
            indexData[offset++] = (start + 2).toShort()
            indexData[offset++] = (start + 3).toShort()
            indexData[offset++] = (start).toShort()
        }

        return indexData
    }

    /**
     * Deletes all three GL buffers, after which neither draw nor updateMapGrid may be called.
     */
    override fun releaseVertexBuffer() {
        vertexBufferObject.releaseAndDeleteBuffer()
        textureBufferObject.releaseAndDeleteBuffer()
        indexBufferObject.releaseAndDeleteBuffer()
    }
}
