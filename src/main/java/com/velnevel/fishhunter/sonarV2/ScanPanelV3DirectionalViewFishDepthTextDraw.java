/*
 * Renders a texture-mapped square in OpenGL ES 2.0 whose texture is a 400x400 bitmap showing depth
 * readings and a position label. The texture is created and left bound on unit 6 while the
 * instance is built, and the constructor then prepares direct vertex buffers and a linked shader
 * program. updateFishViewBitmap draws the numbers and label on a Canvas and uploads that bitmap
 * into the texture. draw feeds the buffers, the matrix and unit 6 to the shaders. All of these
 * calls issue GL commands, so they need a current GL context.
 */
package com.velnevel.fishhunter.sonarV2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

import timber.log.Timber;

public class ScanPanelV3DirectionalViewFishDepthTextDraw {

    private static final int BYTES_PER_FLOAT = 4;
    private static final int BYTES_PER_SHORT = 2;
    /**
     * With 3 position floats and 2 texture floats per vertex, the strides passed to
     * glVertexAttribPointer are 12 and 8 bytes.
     */
    private static final int COORDS_PER_POSITION_VERTEX = 3;
    private static final int COORDS_PER_TEXTURE_QUAD_VERTEX = 2;

    /**
     * The vertices are listed in the same order as textureQuadArray, so index i picks both a
     * corner position and its matching texture corner.
     */
    private static float[] positionVertexArray = { //the plane is on the plan z=0.01f
            -0.75f,  0.75f, 0.01f,  // top left
            -0.75f, -0.75f, 0.01f,  // bottom left
            0.75f, -0.75f, 0.01f,  // bottom right
            0.75f,  0.75f, 0.01f}; // top right

    /**
     * The v coordinate is 0 at the top, so the top row of the uploaded bitmap appears at the top
     * edge of the quad.
     */
    private static float[] textureQuadArray = { // in counterclockwise order:
            0.0f, 0.0f,  // top left
            0.0f, 1.0f,  // bottom left
            1.0f, 1.0f,  // bottom right
            1.0f, 0.0f};// top right

    /**
     * These indices form two triangles, (top left, bottom right, bottom left) and (top left, top
     * right, bottom right), which together cover the whole quad.
     */
    private static short[] drawListArray = { // order to draw vertices
            0, 2, 1, 0, 3, 2 // order to draw vertices
    };

    /**
     * This is the linked program built in the constructor. draw reads its attribute and uniform
     * locations by name each frame.
     */
    private final int mProgram;
    private FloatBuffer positionVertexBuffer, textureVertexBuffer;
    private ShortBuffer drawListBuffer;

    /**
     * The field initializer runs before the constructor body, so the texture is generated first.
     * It leaves GL_TEXTURE6 active with this texture bound, and it yields 0 if glGenTextures gives
     * no name.
     */
    private int textureHandleId = loadTextureToOpenGL();

    ScanPanelV3DirectionalViewFishDepthTextDraw() {
        // initialize vertex byte buffer for position vertex coordinates
        ByteBuffer bbPositionVertex = ByteBuffer.allocateDirect(positionVertexArray.length * BYTES_PER_FLOAT);
        // GL reads these bytes directly, so the floats must be stored in the device's native byte
        // order.
        bbPositionVertex.order(ByteOrder.nativeOrder());
        positionVertexBuffer = bbPositionVertex.asFloatBuffer();
        positionVertexBuffer.put(positionVertexArray);
        // put advances the buffer position, and glVertexAttribPointer reads from the current
        // position, so the buffer must be rewound to 0 first.
        positionVertexBuffer.position(0);

        // initialize vertex byte buffer for texture quad coordinates
        ByteBuffer bbTextureQuad = ByteBuffer.allocateDirect(textureQuadArray.length * BYTES_PER_FLOAT);
        bbTextureQuad.order(ByteOrder.nativeOrder());
        textureVertexBuffer = bbTextureQuad.asFloatBuffer();
        textureVertexBuffer.put(textureQuadArray);
        textureVertexBuffer.position(0);

        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(drawListArray.length * BYTES_PER_SHORT);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawListArray);
        drawListBuffer.position(0);

        // prepare shaders and OpenGL program
        String vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithTexture.glsl");
        String fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithTexture.glsl");

        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);
    }

    /**
     * glUniformMatrix4fv reads 16 floats from offset 0 of mvpMatrix without transposing, so the
     * matrix must be column-major. The sampler is set to unit 6 and draw binds no texture itself,
     * so the result depends on unit 6 still holding this texture.
     */
    public void draw(float[] mvpMatrix) {
        // Tell OpenGL to use this program when rendering
        GLES20.glUseProgram(mProgram);

        // get handle to vertex shader's a_position member
        int mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");

        // Enable a handle to the position vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Prepare the position vertex coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_POSITION_VERTEX,
                GLES20.GL_FLOAT, false,
                COORDS_PER_POSITION_VERTEX*BYTES_PER_FLOAT, positionVertexBuffer);

        // get handle to vertex shader's a_TextureCoordinates member
        int mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TextureCoordinates");

        // Enable a handle to the texture coordinates
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        // Prepare the texture coordinate data
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, COORDS_PER_TEXTURE_QUAD_VERTEX,
                GLES20.GL_FLOAT, false,
                COORDS_PER_TEXTURE_QUAD_VERTEX*BYTES_PER_FLOAT, textureVertexBuffer);

        // get handle to shape's transformation matrix
        int mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        // get handle to the texture unit sampler
        int mTextureUnitHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");

        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit X.
        GLES20.glUniform1i(mTextureUnitHandle, 6);

        // Draw the quad
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListArray.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        // Disable vertex arrays
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        // Both attribute arrays are turned off again, so a later draw that uses other attribute
        // setups does not find them still enabled.
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    /**
     * Only the texture name and its parameters are set up here. No image storage is allocated
     * until updateFishViewBitmap uploads a bitmap.
     */
    private int loadTextureToOpenGL() {
        final int[] textureHandle = new int[1];

        GLES20.glGenTextures(1, textureHandle, 0);

        if (textureHandle[0] == 0) {
            return 0;
        }

        // Bind to the texture in OpenGL
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

        // Set filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // Set filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Set wrapping
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The texture is 400x400, which is not a power of two. OpenGL ES 2.0 samples such a
        // texture only with clamp-to-edge wrapping and a min filter that does not use mipmaps,
        // which these settings meet.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        return textureHandle[0];
    }

    /**
     * Returns a transparent 400x400 bitmap with white depth text placed around the center. It
     * returns null if allocation raises OutOfMemoryError.
     */
    private Bitmap generateFishWithDepthBitmap(float[] depthValue, int senserPosition, String senserPositionLabel) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();

            paint.setTextSize(46);
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            // The stroke width of 3 combined with FILL_AND_STROKE makes the 46-pixel glyphs
            // thicker.
            paint.setARGB(0xff, 0xff, 0xff, 0xff); //background is transparent, and the text is white color
            paint.setStrokeWidth(3F);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            // clear the bitmap
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // The pattern is reset per index, so a switch to "%.0f" does not carry over to later
            // indices. For example, metric depths [12.3, 4.7] print "12" and "4.7".
            String depthValuePattern = "%.1f";
            // The offset stays 0 if depthValue is empty. Otherwise it is set to 20 after the first
            // index. It affects only the x position of the label.
            int xLeftOffset = 0;

            for (int transducerIndex =0; transducerIndex < depthValue.length; transducerIndex++) {

                float adjustedDepthValue = depthValue[transducerIndex];
                depthValuePattern = "%.1f";

                // Imperial values are converted to feet and always printed with no decimals,
                // whatever their size.
                if (!AppInstanceData.isMetric) {
                    adjustedDepthValue = NewCommonFunctions.convertMetersToFeet(adjustedDepthValue);
                    depthValuePattern = "%.0f";
                } else { // Metric
                    if (adjustedDepthValue >= 10) {
                        depthValuePattern = "%.0f";
                    }
                }

                // With one transducer running, only readings above 0 are drawn. With five running,
                // every index is drawn, including 0 or negative values. Any other count draws no
                // depth text at all.
                if ((adjustedDepthValue > 0 && AppInstanceData.numOfTransducerRunning == 1) ||
                    AppInstanceData.numOfTransducerRunning == 5)

                {

                    // On the 400x400 canvas this gives x = 200 - 20 + 20 = 200 and y = 200 + 15 =
                    // 215. Paint is center-aligned, so the text is centered on x.
                    if (transducerIndex == 0) { // index 0 is drawn at the center
                        canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() / 2f - 20 + 20, canvas.getHeight() / 2f + 15, paint);
                    } else if (senserPosition == 0) {
                        switch (transducerIndex) {

                            case 1:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() / 4f -55 + 20, canvas.getHeight() / 2f + 15, paint);
                                break;

                            case 2:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() * 3 / 4f + 15 + 20, canvas.getHeight() / 2f + 15, paint);
                                break;

                            case 3:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() / 2f -20 + 20, canvas.getHeight()/4f - 20, paint);
                                break;

                            case 4:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() / 2f -20 + 20, canvas.getHeight() * 3 / 4f + 45, paint);
                        }


                    } else if (senserPosition == 1) {
                        // For position 1, index 1 goes bottom, 2 top, 3 left and 4 right.
                        switch (transducerIndex) {
                            case 1:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() / 2f -20 + 20, canvas.getHeight() * 3 / 4f + 45, paint);
                                break;

                            case 2:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() / 2f -20 + 20, canvas.getHeight() / 4f - 20, paint);
                                break;

                            case 3:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() / 4f -55 + 20, canvas.getHeight() / 2f + 15, paint);
                                break;

                            case 4:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() * 3 / 4f + 15 + 20, canvas.getHeight() / 2f + 15, paint);


                        }
                    }else if (senserPosition == 2) {
                        // For position 2, index 1 goes right, 2 left, 3 bottom and 4 top.
                        switch (transducerIndex) {
                            case 1:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() * 3 / 4f + 15 + 20, canvas.getHeight() / 2f + 15, paint);
                                break;

                            case 2:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() / 4f -55 + 20, canvas.getHeight() / 2f + 15, paint);
                                break;

                            case 3:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() / 2f -20 + 20, canvas.getHeight() * 3 / 4f + 45, paint);
                                break;

                            case 4:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() / 2f -20 + 20, canvas.getHeight() / 4f - 20, paint);


                        }
                    }else if (senserPosition == 3) {
                        // For position 3, index 1 goes top, 2 bottom, 3 right and 4 left.
                        switch (transducerIndex) {
                            case 1:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() / 2f -20 + 20, canvas.getHeight() / 4f - 20, paint);
                                break;

                            case 2:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() / 2f -20 + 20, canvas.getHeight() * 3 / 4f + 45, paint);
                                break;

                            case 3:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() * 3 / 4f + 15 + 20, canvas.getHeight() / 2f + 15, paint);
                                break;

                            case 4:
                                canvas.drawText(String.format(Locale.ENGLISH, depthValuePattern, adjustedDepthValue), canvas.getWidth() / 4f -55 + 20, canvas.getHeight() / 2f + 15, paint);


                        }
                    }
                }

                // Once any index has been processed, the label below gets the same +20 shift the
                // depth text uses.
                xLeftOffset = 20;

            }

            //following is to draw the plane label text(TOP, LEFT, RIGHT, BACK, ....)
            paint.setTextSize(20);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(2F);

            // The label must not be null, because equals is called on it. Every label other than
            // "FRONT" gets a thinner stroke of 1.
            if (!senserPositionLabel.equals("FRONT")) {
                paint.setStrokeWidth(1F);
            }

            // Each label sits 25 pixels below one of the depth text slots. A senserPosition
            // outside 0 to 3 draws no label.
            switch (senserPosition) {
                case 0:
                    // With a non-empty depthValue this gives x = 200 - 20 + 20 = 200 and y = 300 +
                    // 45 + 25 = 370, just under the bottom slot.
                    canvas.drawText(senserPositionLabel, canvas.getWidth() / 2f -20 + xLeftOffset , canvas.getHeight() * 3 / 4f + 45 + 25, paint);
                    break;

                case 1:
                    canvas.drawText(senserPositionLabel, canvas.getWidth() * 3 / 4f + 15 + xLeftOffset, canvas.getHeight() / 2f + 15 + 25, paint);
                    break;

                case 2:
                    canvas.drawText(senserPositionLabel, canvas.getWidth() / 2f -20 + xLeftOffset , canvas.getHeight() / 4f - 20 + 25, paint);
                    break;

                case 3:
                    canvas.drawText(senserPositionLabel, canvas.getWidth() / 4f - 55 + xLeftOffset, canvas.getHeight() / 2f + 15 + 25, paint);

            }



        } catch (OutOfMemoryError e){
            // Logging and returning null lets updateFishViewBitmap skip the upload and keep the
            // previously uploaded image.
            Timber.e(e);
            return null;
        }

        return bitmap;
    }

    /**
     * This must run on the GL thread. It binds the texture on whichever texture unit is active at
     * the time of the call.
     */
    void updateFishViewBitmap(float[] depthValue, int senserPosition, String senserPositionLabel) {
        // Upload the new bitmap to this plane's texture
        Bitmap bitmap = generateFishWithDepthBitmap(depthValue, senserPosition, senserPositionLabel);
        if (bitmap != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
            // texImage2D copies the bitmap into GL storage at mip level 0, with the format taken
            // from the bitmap. The Bitmap is therefore no longer needed once the call returns.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

            bitmap.recycle();
        }
    }

    /**
     * Only the Java-side buffers are cleared and dropped here. Any call to draw afterward would
     * throw NullPointerException, because the buffers are now null.
     */
    public void releaseVertexBuffer() {
        positionVertexBuffer.clear();
        positionVertexBuffer = null;
        textureVertexBuffer.clear();
        textureVertexBuffer = null;
        drawListBuffer.clear();
        drawListBuffer = null;
    }
}
