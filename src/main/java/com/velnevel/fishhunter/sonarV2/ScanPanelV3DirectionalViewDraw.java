package com.velnevel.fishhunter.sonarV2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws the five direction frames of the directional view (centre, left, right, up, down), each a
 * 0.7 x 0.7 quad showing one quarter of the texture atlas on unit 7. The quarter follows the
 * frame's case: 0 active single transducer, 1 the same with a fish, 2 other frame, 3 the same with
 * a fish.
 */
public class ScanPanelV3DirectionalViewDraw {
    private static final int BYTES_PER_FLOAT = 4;
    private static final int BYTES_PER_SHORT = 2;
    private static final int COORDS_PER_POSITION_VERTEX = 3;
    private static final int COORDS_PER_TEXTURE_QUAD_VERTEX = 2;
    /**
     * 5 frames of 4 points.
     */
    private static final int NUM_OF_POINTS = 5 * 4;

    private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT;
    private static int textureVertexStride = COORDS_PER_TEXTURE_QUAD_VERTEX * BYTES_PER_FLOAT;

    /**
     * Frame offsets (x, y, z) for frames 0 to 4. Each frame is pushed 0.1 further back in z.
     */
    private static final float[][] FRAME_OFFSETS = {
            {0.0f, 0.0f, 0.0f},
            {-0.4f, 0.0f, -0.1f},
            {0.4f, 0.0f, -0.2f},
            {0.0f, 0.4f, -0.3f},
            {0.0f, -0.4f, -0.4f}
    };

    /**
     * Atlas quarter per case, as (u,v) for the top right, bottom right, bottom left and top left
     * corners. Any case other than 1, 2 and 3 uses the first row.
     */
    private static final float[][] CASE_UV_COORDS = {
            {0.5f, 0.0f, 0.5f, 0.5f, 0.0f, 0.5f, 0.0f, 0.0f},
            {1.0f, 0.0f, 1.0f, 0.5f, 0.5f, 0.5f, 0.5f, 0.0f},
            {0.5f, 0.5f, 0.5f, 1.0f, 0.0f, 1.0f, 0.0f, 0.5f},
            {1.0f, 0.5f, 1.0f, 1.0f, 0.5f, 1.0f, 0.5f, 0.5f}
    };

    private static short[] drawListArray = {
            0, 2, 1, 0, 3, 2,
            4, 6, 5, 4, 7, 6,
            8, 10, 9, 8, 11, 10,
            12, 14, 13, 12, 15, 14,
            16, 18, 17, 16, 19, 18
    };

    private final float[] textureQuadArray = new float[NUM_OF_POINTS * 2];
    private FloatBuffer positionVertexBuffer, textureVertexBuffer;
    private ShortBuffer drawListBuffer;
    private final int mProgram;
    private int textureHandleId;

    public ScanPanelV3DirectionalViewDraw(Bitmap textureAtlas) {
        textureHandleId = loadTextureToOpenGL(textureAtlas);

        float[] positionVertexArray = generatePositionVertexCoords();
        ByteBuffer bbPositionVertex = ByteBuffer.allocateDirect(positionVertexArray.length * BYTES_PER_FLOAT);
        bbPositionVertex.order(ByteOrder.nativeOrder());
        positionVertexBuffer = bbPositionVertex.asFloatBuffer();
        positionVertexBuffer.put(positionVertexArray);
        positionVertexBuffer.position(0);

        // Every UV stays zero until updateBitmapUvCoords fills it.
        ByteBuffer bbTextureQuad = ByteBuffer.allocateDirect(textureQuadArray.length * BYTES_PER_FLOAT);
        bbTextureQuad.order(ByteOrder.nativeOrder());
        textureVertexBuffer = bbTextureQuad.asFloatBuffer();

        ByteBuffer dlb = ByteBuffer.allocateDirect(drawListArray.length * BYTES_PER_SHORT);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawListArray);
        drawListBuffer.position(0);

        String vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithTexture.glsl");
        String fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithTexture.glsl");
        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);
    }

    public void draw(float[] mvpMatrix) {
        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);

        int mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_POSITION_VERTEX, GLES20.GL_FLOAT, false, positionVertexStride, positionVertexBuffer);

        int mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TextureCoordinates");
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, COORDS_PER_TEXTURE_QUAD_VERTEX, GLES20.GL_FLOAT, false, textureVertexStride, textureVertexBuffer);

        int mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        // The sampler takes the unit index 7, matching GL_TEXTURE7 above.
        int mTextureUnitHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
        GLES20.glUniform1i(mTextureUnitHandle, 7);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListArray.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    /**
     * caseIndex holds one case per direction (5 entries). frontTextPosition 0 to 3 turns which
     * direction sits in front by reordering entries 1 to 4; entry 0, the centre, never moves.
     */
    public void updateBitmapUvCoords(int[] caseIndex, int frontTextPosition) {
        int[] swappedCaseIndex;
        switch (frontTextPosition) {
            case 1:
                swappedCaseIndex = new int[]{caseIndex[0], caseIndex[3], caseIndex[4], caseIndex[2], caseIndex[1]};
                break;
            case 2:
                swappedCaseIndex = new int[]{caseIndex[0], caseIndex[2], caseIndex[1], caseIndex[4], caseIndex[3]};
                break;
            case 3:
                swappedCaseIndex = new int[]{caseIndex[0], caseIndex[4], caseIndex[3], caseIndex[1], caseIndex[2]};
                break;
            default:
                swappedCaseIndex = caseIndex;
        }

        // Quads are laid out from frame 4 down to frame 0, so the cases are read in reverse.
        int uvCounter = 0;
        for (int i = swappedCaseIndex.length - 1; i >= 0; i--) {
            int side = swappedCaseIndex[i];
            float[] uv = CASE_UV_COORDS[(side >= 1 && side <= 3) ? side : 0];
            System.arraycopy(uv, 0, textureQuadArray, uvCounter, uv.length);
            uvCounter += uv.length;
        }

        textureVertexBuffer.put(textureQuadArray);
        textureVertexBuffer.position(0);
    }

    /**
     * Corners go top right, bottom right, bottom left, top left for frames 4 down to 0, the order
     * drawListArray assumes.
     */
    private static float[] generatePositionVertexCoords() {
        float[] coords = new float[NUM_OF_POINTS * 3];
        int counter = 0;
        for (int i = 4; i >= 0; i--) {
            float x = FRAME_OFFSETS[i][0], y = FRAME_OFFSETS[i][1], z = FRAME_OFFSETS[i][2];
            coords[counter++] = 0.35f + x;
            coords[counter++] = 0.35f + y;
            coords[counter++] = z;
            coords[counter++] = 0.35f + x;
            coords[counter++] = -0.35f + y;
            coords[counter++] = z;
            coords[counter++] = -0.35f + x;
            coords[counter++] = -0.35f + y;
            coords[counter++] = z;
            coords[counter++] = -0.35f + x;
            coords[counter++] = 0.35f + y;
            coords[counter++] = z;
        }
        return coords;
    }

    /**
     * Returns 0 when GL made no texture or the bitmap is unusable.
     */
    private int loadTextureToOpenGL(Bitmap bitmap) {
        int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);
        if (textureHandle[0] == 0) {
            return 0;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            GLES20.glDeleteTextures(1, textureHandle, 0);
            return 0;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        return textureHandle[0];
    }
}
