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

/**
 * Draws the depth labels of the bottom-map colour legend as one bitmap texture on a fixed quad
 * near the top-left of clip space (x -0.93..-0.36, y 0.82..0.9).
 */
class BottomMappingColorLegendTextRenderer (
    vertexShaderCode: String,
    fragmentShaderCode: String
) : BaseDraw(
    vertexShaderCode,
    fragmentShaderCode,
    textureType = TextureType.DynamicTexture(SonarTexture.BOTTOM_3D_RULER_TEXT)
) {

    //Vertex coordinate locations to draw the color legend text bitmap
    // Two triangle vertex coordinate details
    // Bitmap will be placed on quad, so total quad vertex coordinate = 4; 4*3 = 12
    private val positionVertexArray = floatArrayOf(
        // x,    y,    z,
        -0.36f, 0.9f,  1.0f,   // 0 top right
        -0.36f, 0.82f, 1.0f,   // 1 bottom right
        -0.93f, 0.82f, 1.0f,   // 2 bottom left
        -0.93f, 0.9f,  1.0f    // 3 top left
    )

    /**
     * Texture v runs top-down, so v=0 sits on the quad's top edge and the bitmap appears upright.
     */
    private val textureQuadArray = floatArrayOf(
        1.0f, 0.0f, // right-top-corner, origin point uses top left 0,0
        1.0f, 1.0f, // right-bottom-corner
        0.0f, 1.0f, // left-bottom-corner
        0.0f, 0.0f  // left-top-corner
    )

    /**
     * Two triangles (0,2,1) and (0,3,2) share the 0-2 diagonal and together cover the whole quad.
     */
    private val drawListArray = shortArrayOf(0, 2, 1, 0, 3, 2) //order to draw the quad
    private var positionVertexBuffer = positionVertexArray.toFloatBuffer()
    private var textureVertexBuffer  = textureQuadArray.toFloatBuffer()
    private var drawListBuffer       = drawListArray.toShortBuffer()

    //Draw bitmap on texture.
    fun draw(mvpMatrix: FloatArray) {
        useProgram()
        bindTexture()
        val positionVertexStride = bindPositionVertexPointer(positionVertexBuffer)
        val textureVertexStride = bindTextureCoordinateVertexPointer(textureVertexBuffer)
        bindMvpMatrixVertexPointer(mvpMatrix)
        bindUniformTextureUnitPointer()
        drawTextureWithDrawingList(drawListBuffer)

        //Disable vertex attribute arrays to prevent conflict with other openGL programs or views.
        GLES20.glDisableVertexAttribArray(positionVertexStride)
        GLES20.glDisableVertexAttribArray(textureVertexStride)
    }

    //Drawing Ruler Text Depth in Bitmap canvas
    private fun generateRulerBitmap(
        newMinDepth: Float,
        newMaxDepth: Float,
        units: Units
    ): Bitmap {
        // Imperial depths are converted to feet before the steps are computed, so label spacing is
        // even in the displayed unit.
        val (minDepth, maxDepth) = when (units) {
            Units.METRIC   -> newMinDepth to newMaxDepth
            Units.IMPERIAL -> newMinDepth.toFeet() to newMaxDepth.toFeet()
        }
        var newDepthArrCount: Int
        val depthDiff: Float = maxDepth - minDepth
        // A span of 5 or less gets 3 labels and anything wider gets 5. For example, metric min 2
        // and max 12 give a step of 2.5 and labels 12.0, 9.5, 7.0, 4.5, 2.0. If min equals max,
        // the step is 0 and every label shows the same value.
        val isDepthLessThanFive = depthDiff <= 5f
        val depthFormat = when (units) {
            Units.METRIC   -> "%.1f"
            Units.IMPERIAL -> "%.0f"
        }
        if (isDepthLessThanFive) {
            newDepthArrCount = 3 // to display 3 depth values
        } else {
            newDepthArrCount = 5 //to display 5 depth values
        }
        val perDepthStep = (depthDiff) / (newDepthArrCount - 1)
        val depthArr = FloatArray(newDepthArrCount)
        for (indx in 0 until newDepthArrCount) {
            // Index 0 holds the maximum depth and is drawn rightmost, at x=183.
            depthArr[indx] = maxDepth - indx * perDepthStep
        }
        //BitmapConfig.ARBG_8888 - each pixel is stored on four bytes.
        val bitmapWidth = 200
        val bitmapHeight = 20
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)

        //Draw new canvas to place components
        val canvas = Canvas(bitmap)
        //Set properties for background and text
        val paint = Paint()
        paint.textSize = 16.0f
        paint.textAlign = Paint.Align.CENTER
        paint.isAntiAlias = true
        paint.setARGB(255, 255, 255, 255) // make it opaque white
        paint.strokeWidth = 2f
        paint.style = Paint.Style.FILL_AND_STROKE

        // The bitmap starts fully transparent, so only the text pixels are opaque once it is
        // blended over the legend.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // draw rulerText on canvas
        for (indx in 0 until newDepthArrCount) {
            // Values of 100 or more always drop decimals, whatever the units.
            if (depthArr[indx] >= 100) {
                //3-digit depth
                val rulerText = String.format(Locale.ENGLISH, "%.0f", depthArr[indx])
                // The leftmost label is centred at x=18, 15 or 12 for three-, two- and one-digit
                // values. Wider centred text is kept further from the left edge. With 5 labels the
                // spacing here is 41.25 px. The baseline at height/2+5 = 15 fits 16 px text in the
                // 20 px bitmap.
                canvas.drawText(
                    rulerText,
                    (183f - 165f / (newDepthArrCount - 1) * indx),
                    (canvas.height / 2 + 5).toFloat(),
                    paint
                )
            } else if (depthArr[indx] >= 10f) {
                //2-digit depth
                val rulerText = String.format(Locale.ENGLISH, depthFormat, depthArr[indx])
                canvas.drawText(
                    rulerText,
                    (183f - 168f / (newDepthArrCount - 1) * indx),
                    (canvas.height / 2 + 5).toFloat(),
                    paint
                )
            } else {
                //1-digit depth
                val rulerText = String.format(Locale.ENGLISH, depthFormat, depthArr[indx])
                canvas.drawText(
                    rulerText,
                    (183f - 171f / (newDepthArrCount - 1) * indx),
                    (canvas.height / 2 + 5).toFloat(),
                    paint
                )
            }
        }
        return bitmap
    }

    /**
     * Builds a new bitmap on every call and uploads it into this renderer's texture. Call it
     * whenever the depth range or units change.
     */
    fun updateRulerTextBitmap(newMinDepth: Float, newMaxDepth: Float, units: Units) {
        val rulerTextBitmap = generateRulerBitmap(newMinDepth, newMaxDepth, units)
        rulerTextBitmap.intoOpenGLTextureBuffer(textureHandleId)
    }

    override fun releaseVertexBuffer() {
        positionVertexBuffer.clear()
        textureVertexBuffer.clear()
        drawListBuffer.clear()
    }
}
