/*
 * Renders the depth-ruler labels for the 3D bottom-mapping view as two textured quads, one on each
 * side of the map. updatePositionVertexCoords places the eight quad corners for the chosen
 * MapViewOrientation at the left and right max-depth heights. updateRulerTextBitmap draws the
 * depth numbers into a bitmap and uploads it to this renderer's dynamic texture. draw then binds
 * that texture and the position buffer and issues both quads as four indexed triangles, so both
 * updates need to run before the first draw. Both quads sample the full texture, so the same
 * labels appear on each side.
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
 * Uses a dynamic texture keyed by SonarTexture.BOTTOM_3D_RULER_TEXT; updateRulerTextBitmap
 * overwrites it through textureHandleId and draw binds it.
 */
class BottomMappingRulerTextRenderer(vertexShaderCode: String, fragmentShaderCode: String) :
    BaseDraw(
        vertexShaderCode,
        fragmentShaderCode,
        textureType = TextureType.DynamicTexture(SonarTexture.BOTTOM_3D_RULER_TEXT)
    ) {
    /**
     * Two quads of four corners each, so positionVertexArray holds 8 × 3 = 24 floats.
     */
    private val numOfPointsToDraw = 8
    /**
     * Zero-filled, so the position buffer built from it holds no usable quad until
     * updatePositionVertexCoords writes real corners.
     */
    private val positionVertexArray = FloatArray(numOfPointsToDraw * 3)
    /**
     * Texture coordinate i pairs with position corner i, and each quad spans the whole 0–1 range,
     * so each side shows the complete ruler bitmap.
     */
    private val textureQuadArray = floatArrayOf(
        1.0f, 0.0f,  // top right,  0
        1.0f, 1.0f,  // bottom right,  1
        0.0f, 1.0f,  // bottom left, 2
        0.0f, 0.0f,  // top left,  3
        1.0f, 0.0f, // top right, 4
        1.0f, 1.0f, // bottom right, 5
        0.0f, 1.0f, // bottom left, 6
        0.0f, 0.0f
    )
    /**
     * Indices 0–3 form the left quad and 4–7 the right one, each split into two triangles along
     * its 0–2 or 4–6 diagonal: 12 indices, 4 triangles.
     */
    private val drawListArray = shortArrayOf(
        0, 2, 1, 0, 3, 2,
        4, 6, 5, 4, 7, 6
    )

    private var positionVertexBuffer: FloatBuffer = positionVertexArray.toFloatBuffer()
    private var textureVertexBuffer: FloatBuffer = textureQuadArray.toFloatBuffer()
    private var drawListBuffer: ShortBuffer = drawListArray.toShortBuffer()

    fun draw(
        mvpMatrix: FloatArray
    ) {

        useProgram()
        bindTexture()


        val positionAttributeLocation =
            bindPositionVertexPointer(positionVertexBuffer)

        val textureCoordinateAttributeLocation =
            bindTextureCoordinateVertexPointer(textureVertexBuffer)

        bindMvpMatrixVertexPointer(mvpMatrix)

        bindUniformTextureUnitPointer()

        drawTextureWithDrawingList(
            drawListBuffer
        )

        // The attribute arrays are disabled after drawing so later renderers that use the same
        // locations do not inherit them.
        GLES20.glDisableVertexAttribArray(positionAttributeLocation)
        GLES20.glDisableVertexAttribArray(textureCoordinateAttributeLocation)
    }

    /**
     * Rewrites the eight corners in place: leftMaxDepthCoord sets the y of corners 0–3 and
     * rightMaxDepthCoord the y of corners 4–7, while x and z are fixed per orientation, with z at
     * ±1.1. In LEFT and RIGHT, two corners of each quad are shifted by 0.1 in y, which tilts the
     * label strip; for example, leftMaxDepthCoord = -0.5 in LEFT puts corners 1 and 2 at -0.6.
     */
    fun updatePositionVertexCoords(
        viewOrientation: MapViewOrientation,
        leftMaxDepthCoord: Float,
        rightMaxDepthCoord: Float
    ) {
        val newPositionVertexArray = when (viewOrientation) {
            MapViewOrientation.FRONT -> floatArrayOf(
                -1.4300001f, leftMaxDepthCoord, -1.1f,  // top right,  0
                -1.1f, leftMaxDepthCoord, 1.1f,  // bottom right,  1
                -1.3000001f, leftMaxDepthCoord, 1.1f,  // bottom left, 2
                -1.6300001f, leftMaxDepthCoord, -1.1f,  // top left,  3
                1.6600001f, rightMaxDepthCoord, -1.1f, // top right, 4
                1.33f, rightMaxDepthCoord, 1.1f, // bottom right, 5
                1.13f, rightMaxDepthCoord, 1.1f, // bottom left, 6
                1.46f, rightMaxDepthCoord, -1.1f  // top left,  7
            )
            MapViewOrientation.LEFT -> floatArrayOf(
                -1.1f, leftMaxDepthCoord, 1.1f,  // top right,  0
                -1.3f, leftMaxDepthCoord - 0.1f, 1.1f,  // bottom right,  1
                -1.3f, leftMaxDepthCoord - 0.1f, -1.1f,  // bottom left, 2
                -1.1f, leftMaxDepthCoord, -1.1f,  // top left,  3
                1.3f, rightMaxDepthCoord + 0.1f, 1.1f, // top right, 4
                1.15f, rightMaxDepthCoord, 1.1f, // bottom right, 5
                1.15f, rightMaxDepthCoord, -1.1f, // bottom left, 6
                1.3f, rightMaxDepthCoord + 0.1f, -1.1f
            )
            MapViewOrientation.RIGHT -> floatArrayOf(
                -1.3f, leftMaxDepthCoord + 0.1f, -1.1f,  // top right,  0
                -1.1f, leftMaxDepthCoord, -1.1f,  // bottom right,  1
                -1.1f, leftMaxDepthCoord, 1.1f,  // bottom left, 2
                -1.3f, leftMaxDepthCoord + 0.1f, 1.1f,  // top left,  3
                1.15f, rightMaxDepthCoord, -1.1f, // top right, 4
                1.3f, rightMaxDepthCoord - 0.1f, -1.1f, // bottom right, 5
                1.3f, rightMaxDepthCoord - 0.1f, 1.1f, // bottom left, 6
                1.15f, rightMaxDepthCoord, 1.1f  // top left,  7
            )
        }

        // put writes all 24 floats starting at the buffer's current position. position(0) then
        // rewinds it, so draw reads from the first vertex and the next update overwrites from the
        // start instead of continuing after this write.
        positionVertexBuffer.put(newPositionVertexArray)
        positionVertexBuffer.position(0)
    }

    /**
     * Call this whenever range, orientation or unit changes, because draw only rebinds whatever
     * bitmap was uploaded last.
     */
    fun updateRulerTextBitmap(
        estimateDistance: Float,
        viewOrientation: MapViewOrientation,
        units: Units
    ) {
        val rulerBitmap =
            generateRulerBitmap(
                estimateDistance,
                viewOrientation,
                units
            )
        rulerBitmap.intoOpenGLTextureBuffer(textureHandleId)
    }


    /**
     * Builds a transparent bitmap with 11 evenly spaced marks from 0 to the full distance and
     * labels every second one. Example: METRIC with estimateDistance 25 gives an increment of 2.5
     * and marks 0, 2.5 … 25, and the drawn labels are 0.0, 5.0, 10.0, 15.0, 20.0 and 25.0.
     */
    private fun generateRulerBitmap(estimateDistance: Float, viewOrientation: MapViewOrientation, units: Units): Bitmap {
        // METRIC keeps the input value with one decimal; IMPERIAL converts through toFeet and
        // shows whole numbers.
        val (targetMaxDepth, decimalFormat) =
            when (units) {
                Units.METRIC -> {
                    Pair(estimateDistance, "%.1f")
                }
                Units.IMPERIAL -> {
                    Pair(estimateDistance.toFeet(), "%.0f")
                }
            }
        val depthIncrement: Float = targetMaxDepth / NUM_OF_PING_FOR_RULER
        val depthMarks = FloatArray(NUM_OF_PING_FOR_RULER + 1)
        // LEFT lists the marks from deepest to zero, so its labels run in the reverse order along
        // the strip compared with FRONT and RIGHT.
        if (viewOrientation == MapViewOrientation.LEFT) {
            for (i in 0..NUM_OF_PING_FOR_RULER) {
                depthMarks[i] = (NUM_OF_PING_FOR_RULER - i) * depthIncrement
            }
        } else {
            for (i in 0..NUM_OF_PING_FOR_RULER) {
                depthMarks[i] = i * depthIncrement
            }
        }

        // FRONT uses a tall 40×400 strip for a vertical column of labels; the other orientations
        // use a wide 400×40 strip.
        val textBitmap = when (viewOrientation) {
            MapViewOrientation.FRONT -> Bitmap.createBitmap(40, 400, Bitmap.Config.ARGB_8888)
            else -> Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888)
        }
        val canvas = Canvas(textBitmap)
        // White 18 px text, centred horizontally on the x passed to drawText.
        val mPaint = Paint()
        mPaint.textSize = 18f
        mPaint.isAntiAlias = true
        mPaint.textAlign = Paint.Align.CENTER
        mPaint.setARGB(0xff, 0xff, 0xff, 0xff)
        mPaint.strokeWidth = 2f
        mPaint.style = Paint.Style.STROKE
        // Clears every pixel to transparent so that only the glyphs carry colour in the uploaded
        // texture.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        for (i in 0..NUM_OF_PING_FOR_RULER) {
            // Only even indices get a label (0, 2, 4, 6, 8, 10), which makes six labels.
            if (i % 2 == 0) {
                // FRONT stacks labels from bottom to top at x = 16, with the baseline y at 388 −
                // i·36.4: 388 at i = 0, up to 24 at i = 10.
                if (viewOrientation == MapViewOrientation.FRONT) {
                    // Values of 100 or more are printed without decimals whatever the unit;
                    // smaller values use the unit's format.
                    if (depthMarks[i] >= 100f) {
                        canvas.drawText(
                            String.format(Locale.ENGLISH, "%.0f", depthMarks[i]),
                            16f,
                            388 - (i) * 36.4f,
                            mPaint
                        )
                    } else if (depthMarks[i] >= 10f) {
                        canvas.drawText(
                            String.format(Locale.ENGLISH, decimalFormat, depthMarks[i]),
                            16f,
                            388 - (i) * 36.4f,
                            mPaint
                        )
                    } else {
                        canvas.drawText(
                            String.format(Locale.ENGLISH, decimalFormat, depthMarks[i]),
                            16f,
                            388 - (i) * 36.4f,
                            mPaint
                        )
                    }
                } else {
                    // Horizontal strips place labels left to right with x = 18 + i·36.4 (18 at i =
                    // 0, 382 at i = 10) and the baseline at half the 40 px height plus 5, which is
                    // 25.
                    if (depthMarks[i] >= 100f) {
                        canvas.drawText(
                            String.format(Locale.ENGLISH, "%.0f", depthMarks[i]),
                            18 + (i) * 36.4f,
                            canvas.height / 2f + 5,
                            mPaint
                        )
                    } else if (depthMarks[i] >= 10f) {
                        canvas.drawText(
                            String.format(Locale.ENGLISH, decimalFormat, depthMarks[i]),
                            18 + (i) * 36.4f,
                            canvas.height / 2f + 5,
                            mPaint
                        )
                    } else {
                        canvas.drawText(
                            String.format(Locale.ENGLISH, decimalFormat, depthMarks[i]),
                            18 + (i) * 36.4f,
                            canvas.height / 2f + 5,
                            mPaint
                        )
                    }
                }
            }
        }

        return textBitmap
    }

    /**
     * clear() only resets each buffer's position and limit; it neither erases the contents nor
     * frees their memory.
     */
    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        textureVertexBuffer.clear()
        drawListBuffer.clear()
    }

    companion object {
        /**
         * Number of intervals on the ruler, which gives 11 marks.
         */
        private const val NUM_OF_PING_FOR_RULER = 10
    }

}
