/*
 * Builds a flat, textured square that shows depth labels, and fills its texture with a 300x300
 * bitmap of numbers drawn on the CPU. updatePositionVertexCoords sets the quad's four corners on a
 * horizontal plane just above minDepthCoord, ordering them per view orientation.
 * updateRulerTextBitmap draws the values, read in groups of three, into the bitmap and uploads it
 * to textureHandleId. draw then binds the program, texture, attributes and matrix and issues one
 * indexed draw. Call both update methods before draw: the position buffer starts as zeros, so the
 * quad collapses to a single point until its coordinates are set.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.intoOpenGLTextureBuffer
import com.velnevel.fishhunter.core.utils.toFeet
import com.velnevel.fishhunter.core.utils.toFloatBuffer
import com.velnevel.fishhunter.core.utils.toShortBuffer
import com.velnevel.fishhunter.data.MapViewOrientation
import com.velnevel.fishhunter.data.Units
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.Locale

/**
 * Every text position below is computed from these sizes, so changing them moves the labels in
 * proportion.
 */
private const val bitmapHeight = 300
private const val bitmapWidth = 300
private const val rulerTextSize = 20f

class BottomMappingDepthGridTextRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String,
    private val depthUnitTextPair:Pair<String,String>,
) : BaseDraw(
    vertexShaderCode,
    fragmentShaderCode,
    textureType = TextureType.DynamicTexture(SonarTexture.BOTTOM_3D_RULER_TEXT)
) {
    private val coordsPerPosition = 3
    private val positionVertexCount = 4

    // x, y, z coords for the four quad corners
    private val positionVertexArray = FloatArray(coordsPerPosition * positionVertexCount) {
        0f
    }

    // u, v texture coords for the four quad corners
    private val textureQuadArray = floatArrayOf(
        1f, 0f,
        1f, 1f,
        0f, 1f,
        0f, 0f

    )
    /**
     * Two triangles, 0-2-1 and 0-3-2, share the diagonal 0-2 and together cover all four corners.
     */
    private val drawListArray = shortArrayOf(0, 2, 1, 0, 3, 2)
    /**
     * Created from the all-zero array, so nothing visible is drawn until
     * updatePositionVertexCoords has written real corners.
     */
    private val positionVertexBuffer: FloatBuffer = positionVertexArray.toFloatBuffer()
    private val textureVertexBuffer: FloatBuffer = textureQuadArray.toFloatBuffer()
    private val drawListBuffer: ShortBuffer = drawListArray.toShortBuffer()


    /**
     * clear() only resets each buffer's position and limit; the stored vertex and index data stay
     * intact.
     */
    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        textureVertexBuffer.clear()
        drawListBuffer.clear()
    }

    /**
     * Expects updatePositionVertexCoords and updateRulerTextBitmap to have run first, so that the
     * quad has an area and a filled texture.
     */
    fun draw(mvpMatrix: FloatArray) {

        useProgram()
        bindTexture()

        val positionVertexHandle: Int = bindPositionVertexPointer(positionVertexBuffer)

        val textureCoordinateVertexHandle: Int =
            bindTextureCoordinateVertexPointer(textureVertexBuffer)

        bindMvpMatrixVertexPointer(mvpMatrix)

        bindUniformTextureUnitPointer()

        drawTextureWithDrawingList(drawListBuffer)

        // Enabled attribute arrays are global GL state, so they are switched off here before
        // another renderer draws.
        GLES20.glDisableVertexAttribArray(positionVertexHandle)
        GLES20.glDisableVertexAttribArray(textureCoordinateVertexHandle)
    }

    /**
     * Rewrites the 12 position floats; the texture coordinates stay fixed.
     */
    fun updatePositionVertexCoords(
        viewOrientation: MapViewOrientation,
        minDepthCoord: Float,
    ) {

        // Lifts the plane 0.01 above minDepthCoord, so it does not share the exact y of geometry
        // drawn at that depth.
        val depthToMove = 0.01f
        // Each case is the same square in the x,z range -1 to 1, with the corners in a different
        // order, so the fixed uv pairs turn the bitmap. For example, uv (0,0) lands at x=1,z=-1
        // for LEFT, x=-1,z=1 for RIGHT and x=-1,z=-1 for FRONT.
        val points = when (viewOrientation) {
            MapViewOrientation.LEFT -> {
                floatArrayOf(
                    1f, minDepthCoord + depthToMove, 1f,
                    -1f, minDepthCoord + depthToMove, 1f,
                    -1f, minDepthCoord + depthToMove, -1f,
                    1f, minDepthCoord + depthToMove, -1f
                )
            }
            MapViewOrientation.RIGHT -> {
                floatArrayOf(
                    -1f, minDepthCoord + depthToMove, -1f,
                    1f, minDepthCoord + depthToMove, -1f,
                    1f, minDepthCoord + depthToMove, 1f,
                    -1f, minDepthCoord + depthToMove, 1f
                )
            }
            MapViewOrientation.FRONT -> {
                floatArrayOf(
                    1f, minDepthCoord + depthToMove, -1f,
                    1f, minDepthCoord + depthToMove, 1f,
                    -1f, minDepthCoord + depthToMove, 1f,
                    -1f, minDepthCoord + depthToMove, -1f
                )
            }
        }

        // put() advances the position to 12, so it is reset to 0 for GL to read from the first
        // float.
        positionVertexBuffer.apply {
            put(points)
            position(0)
        }
    }

    /**
     * Reads the values in groups of three; numOfGrid is size/3 with integer division, so 12 values
     * give 4 groups. An empty array skips every loop and returns a fully transparent bitmap.
     */
    private fun generateRulerBitmap(
        heightGridInMeterArray: FloatArray,
        viewOrientation: MapViewOrientation,
        units: Units,
    ) : Bitmap {

        val heightGridInMeterArraySize = heightGridInMeterArray.size
        val numOfGrid = heightGridInMeterArraySize/3

        val rulerBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(rulerBitmap)

        val unitText = when (units) {
            Units.METRIC -> {
                depthUnitTextPair.first
            }
            Units.IMPERIAL -> {
                depthUnitTextPair.second
            }
        }
        val heightGridArray = when (units) {
            Units.METRIC -> heightGridInMeterArray
            // Only the printed numbers change with the units; the input itself stays in meters.
            Units.IMPERIAL -> FloatArray(heightGridInMeterArraySize) { heightGridInMeterArray[it].toFeet() }
        }

        // White text centered on each x coordinate; the STROKE style draws the glyphs as 2 px
        // outlines.
        val paint = Paint().apply {
            this.textSize = rulerTextSize
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            setARGB(255, 255, 255, 255)
            strokeWidth = 2f
            style = Paint.Style.STROKE
        }

        // Clears every pixel to transparent, so only the labels show on the quad.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // Each group is a row (i) and each of its three values a column (j). With 4 groups,
        // offsetX is about 85.7, offsetY is 75, paddingStartX is 60 and paddingStartY is
        // 300/(3*2)=50. The first label sits at (60,50) and the last at about (231.4,275).
        if (viewOrientation == MapViewOrientation.FRONT) {
            val numOfDataWidth = 3.5f
            val numOfDataHeight = numOfGrid
            val offsetX = canvas.width / numOfDataWidth
            val offsetY = canvas.height / numOfDataHeight.toFloat()
            val paddingX = 5f
            val paddingY = 2f
            val paddingStartX = canvas.width / paddingX
            // coerceAtLeast(1) keeps this divisor positive when there is a single row: 300/(1*2)
            // gives 150.
            val paddingStartY = (canvas.height/((numOfDataHeight-1).coerceAtLeast(1)*paddingY))
            for (i in 0 until numOfDataHeight) {
                for (j in 0 until 3) {
                    val stepStartX = (j * offsetX) + paddingStartX
                    val stepStartY = ((i * offsetY) + paddingStartY)
                    // Rounds to a whole number with English digits whatever the device locale.
                    // Values are printed in the chosen units, next to that unit's label.
                    val gridData = String.format(
                            Locale.ENGLISH,
                            "%.0f",
                            heightGridArray[(i*3) + (j)]
                    )
                    canvas.drawText(
                        "${gridData} $unitText",
                        stepStartX,
                        stepStartY,
                        paint
                    )
                }
            }
        } else {
            // Here each group is a column (i) and its three values stack upward. With 4 groups,
            // offsetX is 75, offsetY is 100, paddingStartX is 300/8=37.5 and paddingStartY is
            // 262.5, so j=0 draws at y=262.5 and j=2 at y=62.5.
            val numOfDataWidth = numOfGrid
            val numOfDataHeight = 3f
            val offsetX = canvas.width / numOfDataWidth.toFloat()
            val offsetY = canvas.height / numOfDataHeight
            val paddingX = numOfDataWidth * 2f
            val paddingY = 8f
            val paddingStartX = canvas.width / paddingX
            val paddingStartY = (bitmapHeight - (canvas.height / paddingY))
            when(viewOrientation) {
                MapViewOrientation.LEFT -> {
                    // LEFT reads the values in order: group i, slot j is index i*3+j.
                    for (i in 0 until numOfDataWidth) {
                        for (j in 0 until 3) {
                            val stepStartX = (i * offsetX) + paddingStartX
                            val stepStartY = (paddingStartY - (j * offsetY))
                            val gridData = String.format(
                                Locale.ENGLISH,
                                "%.0f",
                                heightGridArray[(i*3)+j]
                            )

                            canvas.drawText(
                                "${gridData} $unitText",
                                stepStartX,
                                stepStartY,
                                paint
                            )
                        }
                    }
                }
                else -> {
                    // This branch runs only for RIGHT, because FRONT was handled above. It reads
                    // from the end of the array, so with 12 values i=0 and j=0 use index 11,
                    // mirroring the LEFT layout.
                    for (i in 0 until numOfDataWidth) {
                        for (j in 0 until 3) {
                            val stepStartX = (i * offsetX) + paddingStartX
                            val stepStartY = (paddingStartY - (j * offsetY))
                            val gridData = String.format(
                                Locale.ENGLISH,
                                "%.0f",
                                heightGridArray[heightGridInMeterArraySize-((i*3)+j)-1]
                            )

                            canvas.drawText(
                                "${gridData} $unitText",
                                stepStartX,
                                stepStartY,
                                paint
                            )
                        }

                    }
                }
            }

        }
        return rulerBitmap
    }

    /**
     * Builds a new bitmap on every call and uploads it into this renderer's texture handle,
     * replacing the previous labels.
     */
    fun updateRulerTextBitmap(
        heightGridInMeterArray: FloatArray,
        viewOrientation: MapViewOrientation,
        units: Units
    ) {
        generateRulerBitmap(
            heightGridInMeterArray,
            viewOrientation,
            units
        ).intoOpenGLTextureBuffer(textureHandleId)
    }
}
