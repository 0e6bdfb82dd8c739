/*
 * Draws fish depth readings as white text on a transparent 400 by 400 bitmap, uploads that bitmap
 * as a texture and draws it on a fixed quad with OpenGL ES 2.0. updateFishDepthTextBitmap builds
 * the bitmap from a depth array and loads it into the texture named by textureHandleId. draw then
 * maps that texture onto the quad using a caller-supplied MVP matrix. Index 0 of the array goes in
 * the center, and indices 1 to 4 are rotated around it according to frontPosition. For
 * frontPosition 0 to 3, a smaller FRONT label always sits just below the slot that holds index 4.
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
import com.velnevel.fishhunter.data.Units
import java.util.Locale
import timber.log.Timber

/**
 * Passes the shader sources to BaseDraw and selects a dynamic texture of kind
 * DIRECTIONAL_FISH_DEPTH, which is the texture the bitmap upload targets.
 */
class DirectionalFishDepthTextRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String
) : BaseDraw(
    vertexShaderCode,
    fragmentShaderCode,
    textureType = TextureType.DynamicTexture(SonarTexture.DIRECTIONAL_FISH_DEPTH)
) {

    companion object {
        /**
         * Label drawn below whichever side slot holds index 4 of the depth array.
         */
        private const val FRONT_TEXT = "FRONT"
    }

    /**
     * Square quad spanning -0.75 to +0.75 in x and y at z 0.01, before the MVP transform. The
     * vertex order (left top, left bottom, right bottom, right top) must stay in step with
     * textureQuadArray and the indices in drawListArray.
     */
    private val positionVertexArray = floatArrayOf(
//        Left Top
        -0.75f, +0.75f, 0.01f,
//        Left Bottom
        -0.75f, -0.75f, 0.01f,
//        Right Bottom
        +0.75f, -0.75f, 0.01f,
//        Right Top
        +0.75f, +0.75f, 0.01f
    )

    /**
     * Texture t = 0 is paired with the top vertices, and Android bitmaps start at their top row,
     * so the text appears upright. Swapping these pairs would mirror or flip the label.
     */
    private val textureQuadArray = floatArrayOf(
//        Left Top of the bitmap
        0.0f, 0.0f,
//        Left Bottom of the bitmap
        0.0f, 1.0f,
//        Right Bottom of the bitmap
        1.0f, 1.0f,
//        Right Top of the bitmap
        1.0f, 0.0f
    )

    /**
     * Six indices into the four vertices above. Both triangles share the diagonal from vertex 0
     * (left top) to vertex 2 (right bottom), so together they cover the whole quad.
     */
    private val drawListArray = shortArrayOf(
        0, 2, 1, // lower left triangle
        0, 3, 2 // upper right triangle
    )

    /**
     * The three buffers are built once per instance and reused by every draw call until
     * releaseVertexBuffer resets them.
     */
    private val textureVertexBuffer = textureQuadArray.toFloatBuffer()

    private val positionVertexBuffer = positionVertexArray.toFloatBuffer()

    private val drawListBuffer = drawListArray.toShortBuffer()


    /**
     * Draws whatever bitmap was last uploaded. Before updateFishDepthTextBitmap succeeds, the
     * texture holds only what BaseDraw set up for it.
     */
    fun draw(mvpMatrix: FloatArray) {
        // The program must be active before the attribute pointers, the matrix uniform and the
        // texture unit uniform are bound, because these bindings apply to the current program.
        useProgram()
        val positionVertexPointer = bindPositionVertexPointer(positionVertexBuffer)
        val textureVertexPointer = bindTextureCoordinateVertexPointer(textureVertexBuffer)
        bindMvpMatrixVertexPointer(mvpMatrix)
        bindUniformTextureUnitPointer()
        // Issues the indexed draw over the six indices, that is, two triangles.
        drawTextureWithDrawingList(drawListBuffer)
        // Turns off the two attribute arrays enabled above, so they do not stay enabled for the
        // next renderer that uses a different program.
        GLES20.glDisableVertexAttribArray(positionVertexPointer)
        GLES20.glDisableVertexAttribArray(textureVertexPointer)
    }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    private fun generateFishWithDepthBitmap(
        fishDepth: FloatArray,
        frontPosition: Int,
        numOfTransducerRunning: Int,
        preference: Units
    ): Bitmap? {
        // The 400 by 400 ARGB_8888 bitmap takes 400 * 400 * 4 = 640,000 bytes. Only
        // OutOfMemoryError is caught, which turns a failed allocation into a null result.
        try {
            // Every text position is derived from canvas.width and canvas.height, which both equal
            // size. With size 400, the baselines are: center (200, 215), top (200, 80), bottom
            // (200, 345), left (65, 215) and right (335, 215).
            val size = 400
            val image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(image)
            // Because the text is center-aligned, each x passed to drawText is the horizontal
            // middle of the text, and each y is its baseline. FILL_AND_STROKE with a 3 px stroke
            // thickens the glyphs.
            val paint = Paint().apply {
                textSize = 46f
                isAntiAlias = true
                textAlign = Paint.Align.CENTER
                setARGB(0xff, 0xff, 0xff, 0xff)
                strokeWidth = 3f
                style = Paint.Style.FILL_AND_STROKE
            }
            // Clears every pixel to fully transparent, so only the drawn text is visible on the
            // quad.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // Each entry is placed on its own. Indices above 4 match no branch and are never
            // drawn.
            fishDepth.forEachIndexed { index, distance ->
                val converterDistance = when (preference) {
                    // Metric depths are shown as given. Imperial depths pass through toFeet first.
                    Units.METRIC -> distance
                    Units.IMPERIAL -> distance.toFeet()
                }
                // Only metric values under 10 get one decimal place. For example, metric 7.25
                // becomes "7.3" and metric 12.6 becomes "13", while imperial values are always
                // whole numbers.
                val format = when {
                    preference == Units.METRIC && converterDistance < 10 -> {
                        "%.1f"
                    }
                    else -> {
                        "%.0f"
                    }
                }
                @Suppress("ReplaceRangeToWithRangeUntil")
                if (converterDistance > 0 && (numOfTransducerRunning in 1..1 || numOfTransducerRunning == 5)) {
                    when (index) {
                        // Index 0 always takes the center slot, whatever frontPosition is.
                        0 -> {
                            // Locale.ENGLISH keeps a dot as the decimal separator, whatever the
                            // device locale.
                            val text = String.format(Locale.ENGLISH, format, converterDistance)
                            canvas.drawText(
                                text,
                                (canvas.width / 2f) - 20 + 20f,
                                canvas.height / 2f + 15,
                                paint
                            )
                        }
                        else -> {
                            // frontPosition rotates where the side transducer depths are placed
                            when (frontPosition) {
                                // frontPosition 3 places index 1 on top, 2 at the bottom, 4 on the
                                // left and 3 on the right. A frontPosition outside 0 to 3 leaves
                                // only the center value drawn.
                                3 -> {
                                    when (index) {
                                        1 -> {
                                            val text =
                                                String.format(Locale.ENGLISH, format, converterDistance)
                                            // Top slot: x = 200 - 20 + 20 = 200 and y = 400 / 4 -
                                            // 20 = 80.
                                            canvas.drawText(
                                                text,
                                                (canvas.width / 2f) - 20f + 20f,
                                                canvas.height / 4f - 20f,
                                                paint
                                            )

                                        }
                                        2 -> {
                                            val text =
                                                String.format(Locale.ENGLISH, format, converterDistance)
                                            // Bottom slot: baseline at 400 * 3 / 4 + 45 = 345.
                                            canvas.drawText(
                                                text,
                                                (canvas.width / 2f) - 20f + 20f,
                                                (canvas.height * 3 / 4f) + 45,
                                                paint
                                            )
                                        }
                                        4 -> {
                                            val text = String.format(
                                                Locale.ENGLISH,
                                                format,
                                                converterDistance
                                            )
                                            // Left slot: x = 400 / 4 - 55 + 20 = 65, at the same
                                            // 215 baseline as the center.
                                            canvas.drawText(
                                                text,
                                                (canvas.width / 4f) - 55f + 20f,
                                                (canvas.height / 2f) + 15,
                                                paint
                                            )
                                        }
                                        3 -> {
                                            val text =
                                                String.format(Locale.ENGLISH, format, converterDistance)
                                            // Right slot: x = 400 * 3 / 4 + 15 + 20 = 335.
                                            canvas.drawText(
                                                text,
                                                (canvas.width * 3 / 4f) + 15f + 20f,
                                                (canvas.height / 2f) + 15f,
                                                paint
                                            )
                                        }
                                    }
                                }
                                // frontPosition 2 places index 4 on top, 3 at the bottom, 2 on the
                                // left and 1 on the right.
                                2 -> {
                                    when (index) {
                                        4 -> {
                                            val text =
                                                String.format(Locale.ENGLISH, format, converterDistance)
                                            canvas.drawText(
                                                text,
                                                (canvas.width / 2f) - 20f + 20f,
                                                canvas.height / 4f - 20f,
                                                paint
                                            )

                                        }
                                        3 -> {
                                            val text =
                                                String.format(Locale.ENGLISH, format, converterDistance)
                                            canvas.drawText(
                                                text,
                                                (canvas.width / 2f) - 20f + 20f,
                                                (canvas.height * 3 / 4f) + 45,
                                                paint
                                            )
                                        }
                                        2 -> {
                                            val text =
                                                String.format(Locale.ENGLISH, format, converterDistance)
                                            canvas.drawText(
                                                text,
                                                (canvas.width / 4f) - 55f + 20f,
                                                (canvas.height / 2f) + 15,
                                                paint
                                            )
                                        }
                                        1 -> {
                                            val text = String.format(
                                                Locale.ENGLISH,
                                                format,
                                                converterDistance
                                            )
                                            canvas.drawText(
                                                text,
                                                (canvas.width * 3 / 4f) + 15f + 20f,
                                                (canvas.height / 2f) + 15f,
                                                paint
                                            )
                                        }
                                    }
                                }
                                // frontPosition 0 places index 3 on top, 4 at the bottom, 1 on the
                                // left and 2 on the right.
                                0 -> {
                                    when (index) {
                                        3 -> {
                                            val text =
                                                String.format(Locale.ENGLISH, format, converterDistance)
                                            canvas.drawText(
                                                text,
                                                (canvas.width / 2f) - 20f + 20f,
                                                (canvas.height / 4f) - 20,
                                                paint
                                            )

                                        }
                                        4 -> {
                                            val text =
                                                String.format(Locale.ENGLISH, format, converterDistance)
                                            canvas.drawText(
                                                text,
                                                (canvas.width / 2f) - 20f + 20f,
                                                (canvas.height * 3 / 4f) + 45,
                                                paint
                                            )
                                        }
                                        1 -> {
                                            val text = String.format(
                                                Locale.ENGLISH,
                                                format,
                                                converterDistance
                                            )
                                            canvas.drawText(
                                                text,
                                                (canvas.width / 4f) - 55f + 20f,
                                                (canvas.height / 2f) + 15,
                                                paint
                                            )
                                        }
                                        2 -> {
                                            val text =
                                                String.format(Locale.ENGLISH, format, converterDistance)
                                            canvas.drawText(
                                                text,
                                                (canvas.width * 3 / 4f) + 15f + 20f,
                                                (canvas.height / 2f) + 15f,
                                                paint
                                            )
                                        }
                                    }
                                }
                                // frontPosition 1 places index 2 on top, 1 at the bottom, 3 on the
                                // left and 4 on the right. Across the four cases, each side slot
                                // takes each of indices 1 to 4 exactly once.
                                1 -> {
                                    when (index) {
                                        2 -> {
                                            val text =
                                                String.format(Locale.ENGLISH, format, converterDistance)
                                            canvas.drawText(
                                                text,
                                                (canvas.width / 2f) - 20f + 20f,
                                                (canvas.height / 4f) - 20f,
                                                paint
                                            )
                                        }
                                        1 -> {
                                            val text =
                                                String.format(Locale.ENGLISH, format, converterDistance)
                                            canvas.drawText(
                                                text,
                                                (canvas.width / 2f) - 20f + 20f,
                                                (canvas.height * 3 / 4f) + 45,
                                                paint
                                            )
                                        }
                                        3 -> {
                                            val text =
                                                String.format(Locale.ENGLISH, format, converterDistance)
                                            canvas.drawText(
                                                text,
                                                (canvas.width / 4f) - 55f + 20f,
                                                (canvas.height / 2f) + 15,
                                                paint
                                            )
                                        }
                                        4 -> {
                                            val text = String.format(
                                                Locale.ENGLISH,
                                                format,
                                                converterDistance
                                            )
                                            canvas.drawText(
                                                text,
                                                (canvas.width * 3 / 4f) + 15f + 20f,
                                                (canvas.height / 2f) + 15f,
                                                paint
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The same Paint is reused with a smaller size and thinner stroke for the label. It
            // keeps the white color and center alignment set earlier.
            paint.run {
                textSize = 20f
                style = Paint.Style.FILL_AND_STROKE
                strokeWidth = 2f
            }
            // The label goes 25 px below the baseline of the slot that holds index 4 for the same
            // frontPosition. It is drawn even when no depth text was drawn.
            when (frontPosition) {
                3 -> {
                    // frontPosition 3: label at (65, 240), under the left slot.
                    canvas.drawText(
                        FRONT_TEXT,
                        (canvas.width / 4f) - 55f + 20f,
                        (canvas.height / 2f) + 15 + 25f,
                        paint
                    )
                }
                2 -> {
                    // frontPosition 2: label at (200, 105), under the top slot.
                    canvas.drawText(
                        FRONT_TEXT,
                        (canvas.width / 2f) - 20f + 20f,
                        (canvas.height / 4f) - 20 + 25f,
                        paint
                    )
                }
                0 -> {
                    // frontPosition 0: label at (200, 370). At 20 px text size this still fits
                    // inside the 400 px height.
                    canvas.drawText(
                        FRONT_TEXT,
                        (canvas.width / 2f) - 20f + 20f,
                        (canvas.height * 3 / 4f) + 45 + 25f,
                        paint
                    )
                }
                1 -> {
                    // frontPosition 1: label at (335, 240), under the right slot.
                    canvas.drawText(
                        FRONT_TEXT,
                        (canvas.width * 3 / 4f) + 15f + 20f,
                        (canvas.height / 2f) + 15 + 25f,
                        paint
                    )
                }
            }
            return image
        } catch (err: OutOfMemoryError) {
            // The error is logged and not rethrown. Control then falls through to the null return
            // below.
            Timber.e(err)
        }
        return null
    }

    /**
     * Returns null when the bitmap could not be created, and in that case nothing is uploaded.
     * Otherwise it returns the result of intoOpenGLTextureBuffer, which loads the new bitmap into
     * this renderer's textureHandleId.
     */
    fun updateFishDepthTextBitmap(
        fishDepth: FloatArray,
        frontPosition: Int,
        numOfTransducerRunning: Int,
        units: Units
    ): Unit? {
        val result =
            generateFishWithDepthBitmap(fishDepth, frontPosition, numOfTransducerRunning, units)
        return if (result != null) {
            result.intoOpenGLTextureBuffer(textureHandleId)
        } else {
            null
        }
    }

    /**
     * Buffer.clear only resets position and limit. It neither erases the buffer contents nor frees
     * their memory.
     */
    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        textureVertexBuffer.clear()
        drawListBuffer.clear()
    }
}
