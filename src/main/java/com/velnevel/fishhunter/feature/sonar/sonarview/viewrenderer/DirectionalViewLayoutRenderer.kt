/*
 * Draws five textured squares, each showing one quarter of a static atlas bitmap, with four placed
 * around a centre square at increasing depth. Positions and the index list are built once at
 * construction; only the texture coordinates change. A caller passes per-square case numbers and a
 * front position to updateBitmapUvCoords, which permutes the cases, writes eight UV floats per
 * square into textureQuadArray and copies them into the texture buffer. draw calls useProgram
 * first, then binds texture, both attribute arrays, matrix and texture unit, and draws all 30
 * indices as ten triangles.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.graphics.Bitmap
import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.toFloatBuffer
import com.velnevel.fishhunter.core.utils.toShortBuffer
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * Four corners per square, so the position array holds 60 floats (three per point) and the UV
 * array 40 floats (two per point).
 */
private const val NUM_OF_POINTS = 5 * 4 // 5 frames, 4 points every frame

class DirectionalViewLayoutRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String,
    textureAtlas: Bitmap
) : BaseDraw(
    vertexShaderCode,
    fragmentShaderCode,
    textureType = TextureType.StaticTexture(
        image = textureAtlas,
        texture = SonarTexture.DIRECTIONAL_ATLAS
    )
) {

    private val positionVertexArray = generatePositionVertexCoords()
    /**
     * Starts all zeros and holds eight floats per square, in the same square order as the
     * positions, once updateBitmapUvCoords has run.
     */
    private val textureQuadArray: FloatArray = FloatArray(NUM_OF_POINTS * 2)
    /**
     * Two triangles per square over its corners 0-2-1 and 0-3-2, shifted by four for each
     * following square; e.g. the third square uses 8,10,9 and 8,11,10.
     */
    private val drawListArray = shortArrayOf(
        0, 2, 1, 0, 3, 2,
        4, 6, 5, 4, 7, 6,
        8, 10, 9, 8, 11, 10,
        12, 14, 13, 12, 15, 14,
        16, 18, 17, 16, 19, 18,
    )

    private val positionVertexBuffer: FloatBuffer = positionVertexArray.toFloatBuffer()
    private val textureVertexBuffer: FloatBuffer = textureQuadArray.toFloatBuffer()
    private val drawListBuffer: ShortBuffer = drawListArray.toShortBuffer()


    /**
     * The count passed is the whole index list, 30, so all five squares are drawn on every call;
     * the two attribute handles returned by the bind calls are disabled after drawing.
     */
    fun draw(mvpMatrix: FloatArray) { // The matrix must be included as a modifier of position

        useProgram()
        bindTexture()

        val aPositionHandle: Int = bindPositionVertexPointer(positionVertexBuffer)
        val aTextureCoordinateHandle: Int = bindTextureCoordinateVertexPointer(textureVertexBuffer)

        bindMvpMatrixVertexPointer(mvpMatrix)
        bindUniformTextureUnitPointer()

        drawTextureWithDrawingList(
            drawListBuffer,
            drawListArray.size
        )

        GLES20.glDisableVertexAttribArray(aPositionHandle)
        GLES20.glDisableVertexAttribArray(aTextureCoordinateHandle)
    }

    /**
     * With frontTextPosition 0 to 3, caseIndex must hold at least five entries because
     * swapCaseIndex reads indices 0 to 4, and at most five in any case because textureQuadArray
     * fits only five squares. After the put the position goes back to 0, so draw reads the
     * coordinates from the start and the next update overwrites them from the start.
     */
    fun updateBitmapUvCoords(caseIndex: IntArray, frontTextPosition: Int) {
        val swappedCaseIndex = swapCaseIndex(caseIndex, frontTextPosition)
        generateUvCoords(swappedCaseIndex)

        textureVertexBuffer.put(textureQuadArray)
        textureVertexBuffer.position(0)
    }

    /**
     * clear only resets position and limit of each buffer; their float and short contents stay.
     */
    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        textureVertexBuffer.clear()
        drawListBuffer.clear()
    }

    /**
     * Square q gets case caseIndex[lastIndex - q]. With five entries this matches
     * generatePositionVertexCoords, which also stores offset 4 first, so caseIndex[k] textures the
     * square placed at offset k. Corner UVs follow the position corner order (+x,+y), (+x,-y),
     * (-x,-y), (-x,+y): for case 1 they are (1,0), (1,0.5), (0.5,0.5), (0.5,0), so u grows with x
     * and v grows as y falls.
     */
    private fun generateUvCoords(caseIndex: IntArray) {
        // Each case picks one quarter of the texture atlas; quads are filled in reverse case order.
        var uvCounter = 0

        for (i in caseIndex.lastIndex downTo 0) {
            val side = caseIndex[i]
            when (side) {
                1 -> {
                    textureQuadArray[uvCounter++] = 1.0f
                    textureQuadArray[uvCounter++] = 0.0f
                    textureQuadArray[uvCounter++] = 1.0f
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 0.0f
                }

                2 -> {
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 1.0f
                    textureQuadArray[uvCounter++] = 0.0f
                    textureQuadArray[uvCounter++] = 1.0f
                    textureQuadArray[uvCounter++] = 0.0f
                    textureQuadArray[uvCounter++] = 0.5f
                }

                3 -> {
                    textureQuadArray[uvCounter++] = 1.0f
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 1.0f
                    textureQuadArray[uvCounter++] = 1.0f
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 1.0f
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 0.5f
                }

                else -> {
                    // Any value other than 1, 2 or 3, including 0 or a negative, selects the
                    // quarter with u and v both from 0 to 0.5.
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 0.0f
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 0.0f
                    textureQuadArray[uvCounter++] = 0.5f
                    textureQuadArray[uvCounter++] = 0.0f
                    textureQuadArray[uvCounter++] = 0.0f
                }
            }
        }
    }

    /**
     * Keeps entry 0, the centre square, in place and permutes entries 1 to 4; e.g. [a,b,c,d,e]
     * with frontTextPosition 1 becomes [a,d,e,c,b]. Position 0 returns an unchanged new array; any
     * other value outside 0 to 3 returns the same array object.
     */
    private fun swapCaseIndex(caseIndex: IntArray, frontTextPosition: Int): IntArray {
        return when (frontTextPosition) {
            0 -> return intArrayOf(caseIndex[0], caseIndex[1], caseIndex[2], caseIndex[3], caseIndex[4])
            1 -> return intArrayOf(caseIndex[0], caseIndex[3], caseIndex[4], caseIndex[2], caseIndex[1])
            2 -> return intArrayOf(caseIndex[0], caseIndex[2], caseIndex[1], caseIndex[4], caseIndex[3])
            3 -> return intArrayOf(caseIndex[0], caseIndex[4], caseIndex[3], caseIndex[1], caseIndex[2])
            else -> caseIndex
        }

    }

    /**
     * Each square is 0.7 by 0.7 and centred on its offset: 0 at (0,0) depth 0, 1 at (-0.4,0) depth
     * -0.1, 2 at (0.4,0) depth -0.2, 3 at (0,0.4) depth -0.3, 4 at (0,-0.4) depth -0.4. The loop
     * runs from 4 down, so offset 4 is stored as square 0 and the centre square last.
     */
    private fun generatePositionVertexCoords(): FloatArray {

        val positionVertexCoordsArray: FloatArray = FloatArray(NUM_OF_POINTS * 3)
        var positionCordsCounter = 0

        // TODO fix magic numbers.
        for (i in 4 downTo 0) {
            var directionOffsetX = 0.0f
            var directionOffsetY = 0.0f
            var directionOffsetZ = 0.0f

            when (i) {
                0 -> {
                    directionOffsetX = 0.0f
                    directionOffsetY = 0.0f
                    directionOffsetZ = 0.0f
                }

                1 -> {
                    directionOffsetX = -0.4f
                    directionOffsetZ = -0.1f
                }

                2 -> {
                    directionOffsetX = 0.4f
                    directionOffsetZ = -0.2f
                }

                3 -> {
                    directionOffsetX = 0.0f
                    directionOffsetY = 0.4f
                    directionOffsetZ = -0.3f
                }

                4 -> {
                    directionOffsetX = 0.0f
                    directionOffsetY = -0.4f
                    directionOffsetZ = -0.4f
                }
            }

            // Corners are written (+,+), (+,-), (-,-), (-,+) around the offset, the sequence
            // drawListArray and the UV cases rely on; e.g. offset 1 spans x from -0.75 to -0.05.
            positionVertexCoordsArray[positionCordsCounter++] = 0.35F + directionOffsetX
            positionVertexCoordsArray[positionCordsCounter++] = 0.35F + directionOffsetY
            positionVertexCoordsArray[positionCordsCounter++] = directionOffsetZ

            positionVertexCoordsArray[positionCordsCounter++] = 0.35F + directionOffsetX
            positionVertexCoordsArray[positionCordsCounter++] = -0.35F + directionOffsetY
            positionVertexCoordsArray[positionCordsCounter++] = directionOffsetZ

            positionVertexCoordsArray[positionCordsCounter++] = -0.35F + directionOffsetX
            positionVertexCoordsArray[positionCordsCounter++] = -0.35F + directionOffsetY
            positionVertexCoordsArray[positionCordsCounter++] = directionOffsetZ

            positionVertexCoordsArray[positionCordsCounter++] = -0.35F + directionOffsetX
            positionVertexCoordsArray[positionCordsCounter++] = 0.35F + directionOffsetY
            positionVertexCoordsArray[positionCordsCounter++] = directionOffsetZ
        }

        return positionVertexCoordsArray
    }

}
