/*
 * Draws one textured rectangle that spans x and y from -1 to 1 at z = -49 under the given matrix.
 * The constructor needs a current GL ES 2.0 context: it uploads the bitmap as a texture, packs the
 * vertex, texture-coordinate and index arrays into native-order direct buffers, and builds a
 * shader program from two asset files using ScanPanelV3GLRenderer helpers. draw attaches those
 * buffers to the program's attributes and issues one indexed draw of two triangles.
 * releaseVertexBuffer drops the buffers.
 */
package com.velnevel.fishhunter.sonarV2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ScanPanelV3BackgroundDraw {

    private static final int COORDS_PER_POSITION_VERTEX = 3;
    private static final int COORDS_PER_TEXTURE_QUAD_VERTEX = 2;

    private static final int BYTES_PER_SHORT = 2;
    /**
     * Strides in bytes are four bytes per float times the coordinates per vertex: 12 for positions
     * and 8 for texture coordinates.
     */
    private static final int positionVertexStride = 4 * COORDS_PER_POSITION_VERTEX;
    private static final int textureVertexStride = 4 * COORDS_PER_TEXTURE_QUAD_VERTEX;

    /**
     * Store the position vertex.
     */
    private FloatBuffer positionVertexBuffer;

    /**
     * Store the texture quad.
     */
    private FloatBuffer textureVertexBuffer;

    /**
     * Store the draw list short array.
     */
    private ShortBuffer drawListBuffer;

    /**
     * Four corners at z = -49, in the order top-right, bottom-right, bottom-left, top-left.
     */
    private static float[] positionVertexArray = new float[] {
            1.0f, 1.0f, -49.0f, 1.0f, -1.0f, -49.0f,
            -1.0f, -1.0f, -49.0f, -1.0f, 1.0f, -49.0f
    };

    /**
     * Use texture quad array to associate texture coordinate with position vertex array.
     */
    private static float[] textureQuadArray = new float[] {
            1.0f, 0.0f, 1.0f, 1.0f,
            0.0f, 1.0f, 0.0f, 0.0f
    };

    /**
     * Use short array to load from OpenGL buffer.
     */
    private static short[] drawListArray = new short[] { 0, 2, 1, 0, 3, 2 };

    private final int mProgram;

    ScanPanelV3BackgroundDraw(Bitmap labelBitmap) {
        // The texture id is not stored, so the texture stays bound on unit 0 and draw samples
        // whatever 2D texture is bound there when it runs.
        loadTextureToOpenGL(labelBitmap);

        // glVertexAttribPointer reads client arrays from native memory, so direct native-order
        // buffers are used; rewinding to position 0 makes GL start at the first element.
        ByteBuffer bb = ByteBuffer.allocateDirect(positionVertexArray.length * 4);
        bb.order(ByteOrder.nativeOrder());
        positionVertexBuffer = bb.asFloatBuffer();
        positionVertexBuffer.put(positionVertexArray);
        positionVertexBuffer.position(0);

        ByteBuffer bb2 = ByteBuffer.allocateDirect(textureQuadArray.length * 4);
        bb2.order(ByteOrder.nativeOrder());
        textureVertexBuffer = bb2.asFloatBuffer();
        textureVertexBuffer.put(textureQuadArray);
        textureVertexBuffer.position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(drawListArray.length * BYTES_PER_SHORT);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawListArray);
        drawListBuffer.position(0);

        final String vertexShader = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithTexture.glsl");
        final String fragmentShader = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithTexture.glsl");

        final int vertexShaderHandle = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShader);
        final int fragmentShaderHandle = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShaderHandle, fragmentShaderHandle);
    }

    public void draw(float[] matrix) {
        GLES20.glUseProgram(mProgram);

        int attributeHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");

        GLES20.glEnableVertexAttribArray(attributeHandle);
        GLES20.glVertexAttribPointer(attributeHandle, COORDS_PER_POSITION_VERTEX,
                GLES20.GL_FLOAT, false, positionVertexStride, positionVertexBuffer);

        int textureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TextureCoordinates");

        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
        GLES20.glVertexAttribPointer(textureCoordinateHandle, COORDS_PER_TEXTURE_QUAD_VERTEX,
                GLES20.GL_FLOAT, false, textureVertexStride, textureVertexBuffer);

        int matrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0);

        int textureUniformHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
        // The sampler reads unit 0, which loadTextureToOpenGL made active when binding the
        // texture.
        GLES20.glUniform1i(textureUniformHandle, 0);

        // Six indices form two triangles, 0-2-1 and 0-3-2, which share the diagonal from top-right
        // to bottom-left.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListArray.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        GLES20.glDisableVertexAttribArray(attributeHandle);
        GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
    }

    /**
     * Load the texture into OpenGL; the texture is deleted again
     * when the bitmap is missing or recycled.
     */
    private void loadTextureToOpenGL(Bitmap bitmap) {
        int[] textureIDArray = new int[1];

        GLES20.glGenTextures(1, textureIDArray, 0);

        // A zero id means no texture was generated, and nothing is bound.
        if (textureIDArray[0] == 0)
        {
            return;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDArray[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        if (bitmap != null && !bitmap.isRecycled()) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // Clamping on both axes keeps linear filtering from blending opposite edges at the
            // rectangle's border.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glDeleteTextures(1, textureIDArray, 0);
        }
    }

    /**
     * Clears and nulls all three buffers; draw passes these buffers to GL, so it must not be
     * called afterwards.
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
