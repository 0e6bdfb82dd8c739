/*
 * Turns one bitmap into a texture and draws it on a single quad of two triangles. The constructor
 * uploads the bitmap, fills three direct buffers (corner positions, texture coordinates and
 * triangle indices) and links the textured shader pair into one program. draw then binds that
 * program, texture and buffers and issues one indexed draw each frame. If the bitmap was null or
 * recycled, the texture id stays 0, and draw still runs with no texture bound.
 */
package com.velnevel.fishhunter.sonarV2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws the fixed background picture of the directional view on one full-screen quad at depth -1,
 * in front of the sonar background at -49 and behind the direction frames. Its texture lives on
 * unit 5.
 */
public class ScanPanelV3DirectionalViewBackgroundDraw {

    private static final int COORDS_PER_POSITION_VERTEX = 3;
    private static final int COORDS_PER_TEXTURE_QUAD_VERTEX = 2;
    /**
     * Strides are in bytes, four per float: 12 for an x,y,z position and 8 for a u,v pair.
     */
    private static final int positionVertexStride = 4 * COORDS_PER_POSITION_VERTEX;
    private static final int textureVertexStride = 4 * COORDS_PER_TEXTURE_QUAD_VERTEX;

    private FloatBuffer positionVertexBuffer;
    private FloatBuffer textureVertexBuffer;
    private ShortBuffer drawListBuffer;

    /**
     * Vertices run clockwise from top-right.
     */
    private static float[] positionVertexArray = new float[] {
            1.0f, 1.0f, -1.0f, 1.0f, -1.0f, -1.0f,
            -1.0f, -1.0f, -1.0f, -1.0f, 1.0f, -1.0f
    };

    /**
     * Same texture mapping as ScanPanelV3BackgroundDraw.
     */
    private static float[] textureQuadArray = new float[] {
            1.0f, 0.0f, 1.0f, 1.0f,
            0.0f, 1.0f, 0.0f, 0.0f
    };

    /**
     * Both triangles share corners 0 and 2, splitting the quad along its top-right to bottom-left
     * diagonal.
     */
    private static short[] drawListArray = new short[] { 0, 2, 1, 0, 3, 2 };

    private final int mProgram;
    private int textureHandleId;

    public ScanPanelV3DirectionalViewBackgroundDraw(Bitmap backgroundBitmap) {
        // Every GL call here needs a current GL context.
        textureHandleId = loadTextureToOpenGL(backgroundBitmap);

        // GL reads these buffers straight from native memory, so they are direct and in native
        // byte order; each is rewound after put so reading starts at the first element.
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

        ByteBuffer dlb = ByteBuffer.allocateDirect(drawListArray.length * 2);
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

        // The unit must match the value 5 given to u_TextureUnit below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);

        // Attribute and uniform locations are looked up again on every draw rather than kept in
        // fields.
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
        GLES20.glUniform1i(textureUniformHandle, 5);

        // The index buffer is read from client memory, not a GL buffer object, so no element array
        // buffer may be bound here; six indices draw both triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListArray.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        // Leaves both attribute arrays disabled so the next drawer starts from a known state and
        // enables its own.
        GLES20.glDisableVertexAttribArray(attributeHandle);
        GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
    }

    /**
     * Returns 0 when GL made no texture or the bitmap is unusable.
     */
    private int loadTextureToOpenGL(Bitmap bitmap) {
        int[] textureIDArray = new int[1];
        GLES20.glGenTextures(1, textureIDArray, 0);
        if (textureIDArray[0] == 0) {
            return 0;
        }
        // A texture name has already been generated at this point, so it is deleted before
        // returning 0 to avoid keeping an empty texture.
        if (bitmap == null || bitmap.isRecycled()) {
            GLES20.glDeleteTextures(1, textureIDArray, 0);
            return 0;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIDArray[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Width, height and pixel format come from the bitmap itself; the wrap settings that
        // follow still apply because they are stored on the bound texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        return textureIDArray[0];
    }
}
