package com.velnevel.fishhunter.sonarV2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws the weed view: a bitmap texture on unit 3, stretched over a quad whose corners are
 * supplied at run time.
 */
public class ScanPanelV3WeedDraw {

    private final int mProgram;

    private final static int COORDS_PER_POSITION_VERTEX = 3;// Number of coordinates per vertex in this array
    private final static int COORDS_PER_TEXTURE_QUAD_VERTEX = 2; // 2 coordinates per texture vertex
    private static final int BYTES_PER_FLOAT = 4;
    private static final int BYTES_PER_SHORT = 2;
    //triangle vertex stride   float--->4 is bytes  of  float
    private static final int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT;
    private static final int textureVertexStride = COORDS_PER_TEXTURE_QUAD_VERTEX * BYTES_PER_FLOAT;

    /**
     * Only the length (12 floats, four corners of x, y, z) is used, as the buffer size and the
     * update limit; these values are never uploaded.
     */
    private static float positionVertexArray[] = {
            // Order of coordinates: X, Y, Z
            1.0f,  1.0f, 0.0f,   // top right
            1.0f,  -1.0f, 0.0f,   // bottom right
            -1.0f, -1.0f, 0.0f,   // bottom left
            -1.0f, 1.0f, 0.0f    // top left
    };

    // 左下角为 0 点，不是图片0，
    private static float textureQuadArray[] = {
            0.0f, 0.0f,     // top right
            0.0f, 1.0f,     // bottom right
            1.0f, 1.0f,     // bottom left
            1.0f, 0.0f};    // top left

    /**
     * Both triangles are counterclockwise. The texture coordinates above run s opposite to the
     * positions, so the bitmap shows mirrored left to right.
     */
    private static short drawListArray[] = {0, 2, 1, 0, 3, 2}; // order to draw vertices
    private FloatBuffer positionVertexBuffer;
    private FloatBuffer textureVertexBuffer;
    private ShortBuffer drawListBuffer;
    private String vertexShaderCode;
    private String fragmentShaderCode;

    ScanPanelV3WeedDraw() {
        // initialize vertex byte buffer for shape positionVertexCoords
        ByteBuffer theRutterBuffer = ByteBuffer.allocateDirect(positionVertexArray.length * BYTES_PER_FLOAT);
        // Left zeroed, so the quad is degenerate and shows nothing until
        // updatePositionVertexCoords is called.
        theRutterBuffer.order(ByteOrder.nativeOrder());
        // positions are filled later through updatePositionVertexCoords
        positionVertexBuffer = theRutterBuffer.asFloatBuffer();

        ByteBuffer byteBufferTexture = ByteBuffer.allocateDirect(textureQuadArray.length * BYTES_PER_FLOAT);
        byteBufferTexture.order(ByteOrder.nativeOrder());
        textureVertexBuffer = byteBufferTexture.asFloatBuffer();
        textureVertexBuffer.put(textureQuadArray);
        textureVertexBuffer.position(0);

        // initialize byte buffer for the draw list
        ByteBuffer drawListByte = ByteBuffer.allocateDirect(drawListArray.length * BYTES_PER_SHORT);
        drawListByte.order(ByteOrder.nativeOrder());
        drawListBuffer = drawListByte.asShortBuffer();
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
     * Field initialisers run before the constructor body, so this texture is created first, and a
     * GL context must already be current when the object is built.
     */
    private int textureHandleId = loadTextureToOpenGL();

    public void draw(float[] mvpMatrix) {
        // Add program to OpenGL environment
        GLES20.glUseProgram(mProgram);

        int aPosition = GLES20.glGetAttribLocation(mProgram, "a_Position");
        GLES20.glEnableVertexAttribArray(aPosition); // 通道接受voxel 顶点数据，

        GLES20.glVertexAttribPointer(aPosition, COORDS_PER_POSITION_VERTEX, GLES20.GL_FLOAT, false,
                positionVertexStride, positionVertexBuffer);

        // 一般来说，有了顶点数据，需要绘制的时候，先设置顶点数据，再设置纹理数据，  顶点数据和纹理坐标数据有顺序
        int aTextureCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_TextureCoordinates");
        GLES20.glEnableVertexAttribArray(aTextureCoordHandle); // 通道接受纹理数据

        GLES20.glVertexAttribPointer(aTextureCoordHandle, COORDS_PER_TEXTURE_QUAD_VERTEX,
                GLES20.GL_FLOAT, false, textureVertexStride, textureVertexBuffer);

        // Set the active texture unit to texture unit 3.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);

        int mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        int u_TextureUnitHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
        // Set the sampler to texture unit 3 where we have saved the bitmap.
        GLES20.glUniform1i(u_TextureUnitHandle, 3);

        // Draw the triangles
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListArray.length,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
        //  disable our vertex array
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTextureCoordHandle);

        // Unbind texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Creates an empty texture with linear filtering and edge clamping; its image comes later from
     * updateWeedViewBitmap. Returns 0 if no name could be generated.
     */
    private int loadTextureToOpenGL() {
        final int[] textureId = new int[1];
        // Create a texture object and bind it with the texture unit.
        // Create a  textrue id
        GLES20.glGenTextures(1, textureId, 0);
        if (textureId[0] == 0) {
            return 0;
        }
        // Set the active texture unit to texture unit 3.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
        // grid texture
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // WRAP
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        return textureId[0];
    }

    public void updatePositionVertexCoords(float[] positionVertexCoords) {
        // 更新动画顶点数据
        if (positionVertexCoords != null) {
            // Shorter arrays are accepted and overwrite only the leading floats, leaving the rest
            // from the previous call.
            if (positionVertexCoords.length > positionVertexArray.length) { // 可能会引起 Buffer overflow
                return;
            }
            //  更新一组动态顶点数据
            positionVertexBuffer.put(positionVertexCoords);
            positionVertexBuffer.position(0);
        }
    }

    /**
     * texImage2D reallocates the texture each time, so the bitmap size may change between calls.
     * The bitmap is not recycled here; the caller keeps it. A null or recycled bitmap leaves the
     * current image. The bind applies to whichever unit is active.
     */
    void updateWeedViewBitmap(Bitmap bitmap) {
            //  把之前加载的纹理，参数相同，再设置一遍
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
            // Android 提供的更加快捷的工具类 -- 把 Bitmap对象拷贝到OpenGL
            if (bitmap != null && !bitmap.isRecycled()) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            }
    }

    /**
     * Frees only the client-side buffers; draw and updatePositionVertexCoords must not be called
     * afterwards.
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
