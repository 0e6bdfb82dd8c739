package com.velnevel.fishhunter.sonarV2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws one textured quad with a caller-supplied bitmap on texture unit 7. Its place and depth are
 * chosen by senserPosition.
 */
public class ScanPanelV3DirectionalViewTransducersDraw {
    private static final int BYTES_PER_FLOAT = 4;
    private static final int BYTES_PER_SHORT = 2;
    private static final int COORDS_PER_POSITION_VERTEX = 3;
    private static final int COORDS_PER_TEXTURE_QUAD_VERTEX = 2;

    /**
     * Strides are 3 floats * 4 = 12 bytes per position and 2 * 4 = 8 bytes per texture coordinate.
     */
    private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT;
    private static int textureVertexStride = COORDS_PER_TEXTURE_QUAD_VERTEX * BYTES_PER_FLOAT;

    /**
     * Rewritten on every position update. The initial ±1 values only fix its length of 12 and are
     * never put into the buffer.
     */
    private float[] positionVertexArray;

    private static float[] textureQuadArray = { // in counterclockwise order:
            0.0f, 0.0f,  // top left
            0.0f, 1.0f,  // bottom left
            1.0f, 1.0f,  // bottom right
            1.0f, 0.0f}; // top right

    private static short[] drawListArray = { // order to draw vertices
            0, 2, 1, 0, 3, 2 // order to draw vertices
    };

    private String vertexShaderCode, fragmentShaderCode;
    private final int mProgram;
    private FloatBuffer positionVertexBuffer, textureVertexBuffer;
    private ShortBuffer drawListBuffer;

    /**
     * Half-width of the quad, so each side is 0.7 units long.
     */
    private final float radius = 0.35f;
    private int textureHandleId;

    private int mPositionHandle;
    private int mTextureCoordinateHandle;
    private int mMVPMatrixHandle;
    private int mTextureUnitHandle;

    /**
     * Kept between calls. The default case of updatePositionVertexCoords reuses the last value.
     */
    private float staticZ = 0f;

    public ScanPanelV3DirectionalViewTransducersDraw() {
        positionVertexArray = new float[]{
                1f,  1f, -0.5f,  // top right
                1f, -1f, -0.5f,  // bottom right
                -1f, -1f, -0.5f,  // bottom left
                -1f,  1f, -0.5f}; // top left
        // Needs a current GL context. Leaves GL_TEXTURE7 active with this texture bound.
        textureHandleId = loadTextureToOpenGL();

        // initialize vertex byte buffer for position vertex coordinates; filled in updatePositionVertexCoords
        ByteBuffer bbPositionVertex = ByteBuffer.allocateDirect(positionVertexArray.length * BYTES_PER_FLOAT);
        bbPositionVertex.order(ByteOrder.nativeOrder());
        // Left unfilled here. A direct buffer starts as zeros, so before the first
        // updatePositionAndBitmap all vertices sit at the origin and nothing visible is drawn.
        positionVertexBuffer = bbPositionVertex.asFloatBuffer();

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
        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithTexture.glsl");
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithTexture.glsl");

        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);

    }

    /**
     * The sampler is set to unit 7, which must stay in step with GL_TEXTURE7 in
     * loadTextureToOpenGL.
     */
    public void draw(float[] mvpMatrix) {
        // Tell OpenGL to use this program when rendering
        GLES20.glUseProgram(mProgram);

        // get handle to vertex shader's a_position member
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        // Prepare the position vertex coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_POSITION_VERTEX, GLES20.GL_FLOAT, false, positionVertexStride, positionVertexBuffer);

        // get handle to vertex shader's a_TextureCoordinates member
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TextureCoordinates");
        // Enable a handle to the texture coordinates
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        // Prepare the texture coordinate data
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, COORDS_PER_TEXTURE_QUAD_VERTEX, GLES20.GL_FLOAT, false, textureVertexStride, textureVertexBuffer);


        // get handle to shape's transformation matrix
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        // get handle to the texture unit sampler
        mTextureUnitHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit X
        GLES20.glUniform1i(mTextureUnitHandle, 7);

        // Draw the quad
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListArray.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        // Disable vertex arrays
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    private int loadTextureToOpenGL() {
        final int[] textureHandle = new int[1];

        GLES20.glGenTextures(1, textureHandle, 0);

        if (textureHandle[0] == 0) {
            return 0;
        }

        // Bind to the texture in OpenGL
        GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

        // Set filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // Set filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Set wrapping
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);

        return textureHandle[0];
    }

    /**
     * Each position gets its own offset and z. For example, position 1 spans x -0.75..-0.05, y
     * -0.35..0.35, at z -0.1.
     */
    private void updatePositionVertexCoords(int senserPosition) {
        float xOffset = 0f;
        float yOffset = 0f;

        switch (senserPosition) {
            case 0:
                staticZ = 0f;
                xOffset = 0.0f;
                yOffset = 0.0f;
                break;

            case 1:
                staticZ = -0.1f;
                xOffset = -0.4f;
                yOffset = 0.0f;
                break;

            case 2:
                staticZ = -0.2f;
                xOffset = 0.4f;
                yOffset = 0.0f;
                break;

            case 3:
                staticZ = -0.3f;
                xOffset = 0.0f;
                yOffset = 0.4f;
                break;

            case 4:
                staticZ = -0.4f;
                xOffset = 0.0f;
                yOffset = -0.4f;
                break;

            // Unknown positions center the quad at the last staticZ, which is 0 if none was set.
            default:
                // other positions keep the previous staticZ and no offset
                break;
        }

        // Vertices go top right, bottom right, bottom left, top left. Paired with
        // textureQuadArray, this puts u=0 on the right, so the bitmap appears mirrored left-right.
        positionVertexArray[0] = xOffset + radius;
        positionVertexArray[1] = yOffset + radius;
        positionVertexArray[2] = staticZ;

        positionVertexArray[3] = xOffset + radius;
        positionVertexArray[4] = yOffset - radius;
        positionVertexArray[5] = staticZ;

        positionVertexArray[6] = xOffset - radius;
        positionVertexArray[7] = yOffset - radius;
        positionVertexArray[8] = staticZ;

        positionVertexArray[9] = xOffset - radius;
        positionVertexArray[10] = yOffset + radius;
        positionVertexArray[11] = staticZ;

        // The buffer position is 0 here, so put overwrites all 12 floats. Rewinding afterwards
        // lets GL read from the start.
        positionVertexBuffer.put(positionVertexArray);
        positionVertexBuffer.position(0);
    }

    /**
     * The caller keeps ownership of the bitmap, which is not recycled here. Must run on the GL
     * thread.
     */
    public void updatePositionAndBitmap(Bitmap bitmap, int senserPosition) {
        updatePositionVertexCoords(senserPosition);
        // Upload the new bitmap to this plane's texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /**
     * A second call throws NullPointerException on the nulled buffers.
     */
    public void releaseVertexBuffer() {
        positionVertexBuffer.clear();
        positionVertexBuffer = null;
        textureVertexBuffer.clear();
        textureVertexBuffer = null;
        drawListBuffer.clear();
        drawListBuffer = null;
        GLES20.glDeleteTextures(1, new int[]{textureHandleId}, 0);
        textureHandleId = 0;
        GLES20.glDeleteProgram(mProgram);
    }
}
