/*
 * Draws the distance labels of the bottom-mapping ruler as one textured quad.
 * updateRulerTextBitmap turns the deepest depth into the half-width of a 20° cone, paints seven
 * labels into a bitmap and uploads it as the dynamic texture. updatePositionVertexCoords places
 * the quad for the chosen orientation, and draw renders it with the given MVP matrix. Both update
 * calls write state that draw reads, so they should run before draw whenever depth, units or
 * orientation change. Until the first position update, the corners are all zero.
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
import kotlin.math.PI
import kotlin.math.tan

class BottomMappingFrontRulerTextRenderer(
    vertexShaderCode: String,
    fragmentShaderCode: String
) : BaseDraw(
    vertexShaderCode,
    fragmentShaderCode,
    textureType = TextureType.DynamicTexture(SonarTexture.BOTTOM_3D_RULER_TEXT)
) {

    /**
     * Four x,y,z corners, all zero until updatePositionVertexCoords fills them; the buffer built
     * from this array holds exactly these 12 floats.
     */
    private val positionVertexArray = floatArrayOf(
        0f, 0f, 0f,
        0f, 0f, 0f,
        0f, 0f, 0f,
        0f, 0f, 0f
    )

    /**
     * Texture corners paired by index with the position corners: corner 0 gets (1,0) and corner 2
     * gets (0,1), so in FRONT u runs from 0 at x = -1.1 to 1 at x = 1.1.
     */
    private val textureQuadArray = floatArrayOf(
        1.0f, 0.0f,
        1.0f, 1.0f,
        0.0f, 1.0f,
        0.0f, 0.0f
    )

    /**
     * Two triangles, 0-2-1 and 0-3-2, share the diagonal from corner 0 to corner 2 and together
     * cover the quad.
     */
    private val drawListArray = shortArrayOf(0, 2, 1, 0, 3, 2)

    // initialize vertex byte buffer for shape coords
    private val positionVertexBuffer: FloatBuffer = positionVertexArray.toFloatBuffer()

    // initialize texture byte buffer for texture coords
    private val textureVertexBuffer: FloatBuffer = textureQuadArray.toFloatBuffer()

    // initialize byte buffer for the draw list
    private val drawListBuffer: ShortBuffer = drawListArray.toShortBuffer()

    /**
     * Binds program, texture, attributes, matrix and sampler before the indexed draw, then turns
     * off the two attribute arrays it enabled.
     */
    fun draw(mvpMatrix: FloatArray) {
        useProgram()
        bindTexture()

        val positionVertexPointer = bindPositionVertexPointer(positionVertexBuffer)
        val textureCoordPointer = bindTextureCoordinateVertexPointer(textureVertexBuffer)
        bindMvpMatrixVertexPointer(mvpMatrix)
        bindUniformTextureUnitPointer()

        drawTextureWithDrawingList(drawListBuffer)

        GLES20.glDisableVertexAttribArray(positionVertexPointer)
        GLES20.glDisableVertexAttribArray(textureCoordPointer)

    }

    /**
     * Every case lifts the quad to maxDepthCoord - 0.05. FRONT builds an upright strip from x =
     * -1.1 to 1.1 that is 0.2 high, with its lower edge 0.05 further toward +z. LEFT and RIGHT lay
     * a flat strip in the plane y = height, spanning z 1.1 to 1.3, with corners ordered so the
     * texture runs opposite ways along x and z.
     */
    fun updatePositionVertexCoords(
        viewOrientation: MapViewOrientation,
        maxDepthCoord: Float
    ) {
        val newPosVertexArray = when (viewOrientation) {
            MapViewOrientation.FRONT -> {
                val height = maxDepthCoord-0.05f
                floatArrayOf(
                    1.1f, height, 1.0f,
                    1.1f, height - 0.2f,1.05f,
                    -1.1f, height - 0.2f, 1.05f,
                    -1.1f, height, 1.0f
                )
            }
            MapViewOrientation.LEFT -> {
                val length = 1.1f
                val height = maxDepthCoord-0.05f
                val width = 1.1f + 0.2f
                floatArrayOf(
                    length, height, width,
                    -length, height, width,
                    -length, height, length,
                    length, height, length
                )
            }
            MapViewOrientation.RIGHT -> {
                val length = 1.1f
                val height = maxDepthCoord-0.05f
                val width = 1.1f + 0.2f
                floatArrayOf(
                    -length, height, length,
                    length, height, length,
                    length, height, width,
                    -length, height, width
                )
            }
        }

        // put advances the position by 12, so it is reset to 0 for GL to read the new corners from
        // the start.
        positionVertexBuffer.put(newPosVertexArray)
        positionVertexBuffer.position(0)
    }

    /**
     * Converts the depth to the shown unit, works out how far the view reaches to each side at
     * that depth, and replaces the ruler texture with newly drawn labels.
     */
    fun updateRulerTextBitmap(
        viewOrientation: MapViewOrientation,
        highestDepthInMeter: Float,
        units: Units
    ) {
        val depth = when(units) {
            Units.METRIC -> {
                highestDepthInMeter
            }
            Units.IMPERIAL -> {
                highestDepthInMeter.toFeet()
            }
        }

        // tan(10°) is about 0.176, so a depth of 10 gives about 1.76 to each side, in meters or
        // feet as chosen above.
        val radians = 20 * (PI / 180) // 20° field of view
        val oneSideDistance = tan(radians / 2.0f) * depth
        val bitmap = generateRulerBitmap(
            viewOrientation,
            oneSideDistance.toFloat(),
            units
        )
        bitmap.intoOpenGLTextureBuffer(textureHandleId)
    }

    /**
     * clear resets position and limit only; the stored floats stay.
     */
    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        textureVertexBuffer.clear()
        drawListBuffer.clear()
    }

    private fun generateRulerBitmap(
        viewOrientation: MapViewOrientation,
        oneSideDistance: Float,
        units: Units
    ): Bitmap {
        var format: String
        // Only the format differs by unit: one decimal for meters, whole numbers for feet.
        val oneSideDistanceInFormat = when(units) {
            Units.METRIC -> {
                format = "%.1f"
                oneSideDistance
            }
            Units.IMPERIAL -> {
                format = "%.0f"
                oneSideDistance
            }
        }

        val segments = 6
        // Seven labels split the full width of 2 × oneSideDistance into six steps. Indexes 0 to 3
        // count down from the edge to the centre, and 4 to 6 count back up. With 1.76 the step is
        // about 0.59, so the labels read 1.8, 1.2, 0.6, about 0, 0.6, 1.2, 1.8.
        val segmentDistance = 2 * oneSideDistanceInFormat / segments
        val distance = FloatArray(segments+1)
        for (i in 0..segments) {
            if(i < segments/2+1) {
                distance[i] = oneSideDistanceInFormat - i * segmentDistance
            } else {
                distance[i] = i * segmentDistance - oneSideDistanceInFormat
            }
        }

        // FRONT gets a wide 400×40 strip; the side views get a tall 40×400 strip, which their
        // quads stretch along x.
        val bitmap = when(viewOrientation) {
            MapViewOrientation.FRONT -> {
                Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888)
            }
            else -> {
                Bitmap.createBitmap(40, 400, Bitmap.Config.ARGB_8888)
            }

        }

        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.textSize = 18f
        paint.isAntiAlias = true
        paint.setARGB(0xff, 0xff, 0xff, 0xff)
        paint.textAlign = Paint.Align.CENTER
        paint.strokeWidth = 2f
        paint.style = Paint.Style.STROKE

        // erase the bitmap
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        //draw the labels to the Canvas
        val xPosition = if(viewOrientation == MapViewOrientation.RIGHT) {
            14
        } else {
            22
        }
        // Anchors are 365/6 ≈ 60.8 px apart. In FRONT, x runs from 18 for label 0 to about 383 for
        // label 6, on baseline 25. In the tall strip, y runs from 378 for label 0 up to about 13
        // for label 6.
        for (i in 0..segments) {
            when(viewOrientation) {
                MapViewOrientation.FRONT ->{
                    when {
                        distance[i] >= 100f -> {
                            // Locale.ENGLISH keeps '.' as the decimal mark on any device locale.
                            canvas.drawText(
                                String.format(Locale.ENGLISH, format, distance[i]),
                                i * (365 / 6f) + 18,
                                canvas.height / 2 + 5f,
                                paint
                            )
                        }
                        distance[i] >= 10f -> {
                            canvas.drawText(
                                String.format(Locale.ENGLISH, format, distance[i]),
                                i * (365 / 6f) + 18,
                                canvas.height / 2 + 5f,
                                paint
                            )
                        }
                        else -> {
                            canvas.drawText(
                                String.format(Locale.ENGLISH, format, distance[i]),
                                i * (365 / 6f) + 18,
                                canvas.height / 2 + 5f,
                                paint
                            )
                        }
                    }
                }
                else -> {
                    when {
                        distance[i] >= 100f -> {
                            canvas.drawText(
                                String.format(Locale.ENGLISH, format, distance[i]),
                                xPosition.toFloat(),
                                370f + 8 - i * (365 / 6f),
                                paint
                            )
                        }
                        distance[i] >= 10f -> {
                            canvas.drawText(
                                String.format(Locale.ENGLISH, format, distance[i]),
                                xPosition.toFloat(),
                                370f + 8 - i * (365 / 6f),
                                paint
                            )
                        }
                        else -> {
                            canvas.drawText(
                                String.format(Locale.ENGLISH, format, distance[i]),
                                xPosition.toFloat(),
                                370f + 8 - i * (365 / 6f),
                                paint
                            )
                        }
                    }
                }
            }
        }
        // A new bitmap is made on each call and handed back for upload.
        return bitmap
    }
}
