/*
 * Renders a lit bottom surface as a grid of width columns by heightFront rows, with separate
 * buffers for per-vertex positions, normals and colors. The constructor allocates zero-filled
 * buffers and the first index list, then links the 3D-bottom shader program. The update methods
 * replace each buffer's data, and updateIndexArray rebuilds the triangles when the row count
 * changes. draw binds all three attributes plus the matrix, light and color-code uniforms and
 * renders numElements indices. Positions, normals and colors must list vertices row by row, in the
 * same order the indices assume.
 */
package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

import timber.log.Timber;

public class ScanPanelV3DBottomTrollingViewDraw {
    private final static int POSITION_COMPONENT_COUNT = 3; // x,y,z 3 float
    private final static int NORMAL_COMPONENT_COUNT = 3; // x,y,z 3 float
    /**
     * Three floats per vertex like positions and normals, so the constructor sizes all three
     * arrays with one length.
     */
    private final static int COLOR_COMPONENT_COUNT = 3;
    private final VertexBufferObject vertexBufferObject;
    private final IndexBufferObject indexBufferObject;
    private final VertexBufferObject normalBufferObject;
    private final VertexBufferObject colorBufferObject;
    private final int width;
    private final int mProgram;
    private int indexObjectId;

    ScanPanelV3DBottomTrollingViewDraw(int waterBedWidth, int heightFront) {
        width = waterBedWidth;
        // For example width 50 and heightFront 20 give 1000 vertices and 3000 floats per array.
        int length = width * heightFront * POSITION_COMPONENT_COUNT;
        float[] mPositionVertices = new float[length];
        float[] mNormalVertices = new float[length];
        float[] mColorVertices = new float[length];

        // This must come before createIndexData, which sizes its array from numElements.
        numElements = calculateNumElements(heightFront);
        short[] indexVertices = createIndexData(heightFront);

        vertexBufferObject = new VertexBufferObject(mPositionVertices);
        normalBufferObject = new VertexBufferObject(mNormalVertices);
        colorBufferObject = new VertexBufferObject(mColorVertices);
        indexBufferObject = new IndexBufferObject(indexVertices);
        indexObjectId = indexBufferObject.getBufferId();

        String vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile(
                "VertexShaderFor3dBottom.glsl");
        String fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile(
                "FragmentShaderFor3dBottom.glsl");
        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
    }

    public void draw(float[] vpMatrix, float[] mvMatrix, float[] lightPos, int colorCode) {
        GLES20.glUseProgram(mProgram);
        bindData(mProgram);

        vertexBufferObject.bindBuffer();
        normalBufferObject.bindBuffer();
        colorBufferObject.bindBuffer();

        int uColorCodeHandle = GLES20.glGetUniformLocation(mProgram, "u_ColorCode");
        // The integer color code is passed to the shader unchanged.
        GLES20.glUniform1i(uColorCodeHandle, colorCode);

        int uMVMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMatrix");
        GLES20.glUniformMatrix4fv(uMVMatrixHandle, 1, false, mvMatrix, 0);

        int mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        // vpMatrix is what fills uMVPMatrix, so the caller must pass the full projection transform
        // here.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, vpMatrix, 0);

        int uLightPosHandle = GLES20.glGetUniformLocation(mProgram, "u_LightPos");
        // Only the first three entries of lightPos are read.
        GLES20.glUniform3f(uLightPosHandle, lightPos[0], lightPos[1], lightPos[2]);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexObjectId);
        // numElements can exceed what the current heightFront needs; the surplus entries are zero
        // and form zero-area triangles that draw nothing.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, numElements, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        vertexBufferObject.unBindBuffer();
        normalBufferObject.unBindBuffer();
        colorBufferObject.unBindBuffer();
    }

    public void bindData(final int mPrgmID) {
        int a_Position = GLES20.glGetAttribLocation(mPrgmID, "a_Position");
        vertexBufferObject.setVertexAttributePointer(
                0,
                a_Position,
                POSITION_COMPONENT_COUNT,
                0);

        int a_Normal = GLES20.glGetAttribLocation(mPrgmID, "a_Normal");
        normalBufferObject.setVertexAttributePointer(
                0,
                a_Normal,
                NORMAL_COMPONENT_COUNT,
                0);

        int a_Color = GLES20.glGetAttribLocation(mPrgmID, "a_Color");
        colorBufferObject.setVertexAttributePointer(
                0,
                a_Color,
                COLOR_COMPONENT_COUNT,
                0);
    }

    /**
     * Only grows (see updateIndexArray), and sizes every index array built after it is set.
     */
    private int numElements;
    private int calculateNumElements(int heightFront) {
        // For example width 50 and heightFront 20 give 49 * 19 cells and 5586 indices; a
        // heightFront of 1 gives 0.
        return (width - 1) * (heightFront - 1) * 2 * 3;
    }
    /**
     * These three update methods ignore null and keep the previous data.
     */
    void updatePositionVertices(float[] vertices) {
        if (vertices != null) {
            vertexBufferObject.updateBufferData(vertices);
        }
    }

    void updateNormalArray(float[] normals) {
        if (normals != null) {
            normalBufferObject.updateBufferData(normals);
        }
    }

    void updateColorArray(float[] colors) {
        if (colors != null) {
            colorBufferObject.updateBufferData(colors);
        }
    }

    void updateIndexArray(int heightFront) {
        // Taking the max keeps the count from shrinking: going from 20 rows to 5 with width 50
        // keeps 5586, while only 1176 entries are filled and the rest stay zero.
        numElements = Math.max(numElements, calculateNumElements(heightFront));
        short[] indices = createIndexData(heightFront);
        indexBufferObject.updateBufferData(indices);
    }
    /**
     * Create the buffer of indices for the vertices, two triangles per grid cell.
     */
    private short[] createIndexData(int heightFront) {
        try {
            short[] indices = new short[numElements];
            int i = 0;
            for (int y = 0; y < heightFront - 1; y++) {
                for (int x = 0; x < width - 1; x++) {
                    // Vertex numbers are cast to short; for width 50 and cell (0,0) the triangles
                    // are 0, 50, 1 and 1, 50, 51.
                    short topLeft = (short) (y * width + x);
                    short topRight = (short) (y * width + x + 1);
                    short bottomLeft = (short) ((y + 1) * width + x);
                    short bottomRight = (short) ((y + 1) * width + x + 1);
                    indices[i++] = topLeft;
                    indices[i++] = bottomLeft;
                    indices[i++] = topRight;
                    indices[i++] = topRight;
                    indices[i++] = bottomLeft;
                    indices[i++] = bottomRight;
                }
            }
            return indices;
        } catch (OutOfMemoryError out) {
            Timber.e(out, "Failed to create index array");
            return new short[6];
        }
    }
    public void releaseVertexBuffer() {
        vertexBufferObject.releaseAndDeleteBuffer();
        normalBufferObject.releaseAndDeleteBuffer();
        colorBufferObject.releaseAndDeleteBuffer();
        indexBufferObject.releaseAndDeleteBuffer();
    }
}
