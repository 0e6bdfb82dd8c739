/*
 * Draws a lit, coloured height-map surface as an indexed triangle grid of gridWidth × gridHeight
 * vertices stored row by row. Positions, normals and per-vertex colours live in three separate
 * buffer objects that the update methods refill, while the index buffer is built once in the
 * constructor. draw binds all three to the shader, passes the model-view and MVP matrices, an
 * eye-space light position and a colour code, and renders only the first effectiveGridHeight rows,
 * so a partly filled grid can be shown.
 */
package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

public class ScanPanelV3DBottomContourMapDraw {
    private static final int POSITION_COMPNENT_COUNT = 3;
    private static final int COLOR_COMPNENT_COUNT = 3;
    private static final int NORMAL_COMPNENT_COUNT = 3;

    private final int width;
    private final int height;
    /**
     * Three floats per vertex at offset (row × width + col) × 3; normals and colours use the same
     * layout.
     */
    private final float[] heightmapVertices;
    private final float[] normalVertices;
    private final float[] colorVertices;
    private final int numElements;
    private int mMVMatrixHandle, mLightPosHandle, mNormalHandle, mColorCodeHandle;
    private int mMVPMatrixHandle,mPositionHandle,mColorHandle;
    private final short[] indexVertices;
    private final VertexBufferObject vertexBufferObject;
    private final VertexBufferObject normalBufferObject;
    private final IndexBufferObject indexBufferObject;
    private final VertexBufferObject colorBufferObject;
    private final String vertexShaderCode, fragmentShaderCode;
    private final int mProgram;
    private int indexObjectId = 0;

    public ScanPanelV3DBottomContourMapDraw(int gridWidth, int gridHeight) {
        this.width = gridWidth;
        this.height = gridHeight;

        heightmapVertices = new float[gridWidth * gridHeight * POSITION_COMPNENT_COUNT];
        normalVertices = new float[gridWidth * gridHeight * NORMAL_COMPNENT_COUNT];
        colorVertices =  new float[gridWidth * gridHeight * COLOR_COMPNENT_COUNT];

        // Example, width 4 and height 3: (4 - 1) × (3 - 1) × 2 × 3 = 36 indices.
        numElements = calculateNumElements(gridHeight);
        indexVertices = createIndexData();

        vertexBufferObject = new VertexBufferObject(heightmapVertices);
        normalBufferObject = new VertexBufferObject(normalVertices);
        indexBufferObject = new IndexBufferObject(indexVertices);
        colorBufferObject = new VertexBufferObject(colorVertices);

        // The buffer id is read once here and reused by each draw.
        indexObjectId = indexBufferObject.getBufferId();

        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderFor3dBottomMapping.glsl"); //顶点着色器代码
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderFor3dBottom.glsl"); //片段着色器代码
        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
    }

    public void draw(float[] mvpMatrix, float[] mvMatrix, float[] lightPosInEyeSpace, int effectiveGridHeight, int colorCode) {
        GLES20.glUseProgram(mProgram); // 将程序加入到OpenGL ES2.0环境

        // Bind Attributes
        bindData(mProgram);

        vertexBufferObject.bindBuffer();
        normalBufferObject.bindBuffer();
        colorBufferObject.bindBuffer();

        mColorCodeHandle = GLES20.glGetUniformLocation(mProgram, "u_ColorCode");
        GLES20.glUniform1i(mColorCodeHandle, colorCode); // 颜色代码

        mMVMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMatrix");
        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mvMatrix, 0);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        mLightPosHandle = GLES20.glGetUniformLocation(mProgram, "u_LightPos");
        // Only the first three elements of lightPosInEyeSpace are read, so it needs at least
        // three.
        GLES20.glUniform3f(mLightPosHandle, lightPosInEyeSpace[0], lightPosInEyeSpace[1], lightPosInEyeSpace[2]);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexObjectId);
        // Because indices are written row by row, the first (width - 1) × (effectiveGridHeight -
        // 1) × 6 indices cover exactly the top effectiveGridHeight rows. effectiveGridHeight must
        // lie between 1 and height: 1 draws nothing, 0 gives a negative count that GL rejects, and
        // values above height read past the built indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, calculateNumElements(effectiveGridHeight), GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        vertexBufferObject.unBindBuffer();
        normalBufferObject.unBindBuffer();
        colorBufferObject.unBindBuffer();
    }

    public void bindData(int program) {
        // Bind Attributes
        mPositionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        vertexBufferObject.setVertexAttributePointer(0, mPositionHandle, POSITION_COMPNENT_COUNT, 0);

        mNormalHandle = GLES20.glGetAttribLocation(program, "a_Normal");
        normalBufferObject.setVertexAttributePointer(0, mNormalHandle, NORMAL_COMPNENT_COUNT, 0);

        mColorHandle = GLES20.glGetAttribLocation(program, "a_Color");
        colorBufferObject.setVertexAttributePointer(0, mColorHandle, COLOR_COMPNENT_COUNT, 0);
    }

    /**
     * Two triangles of three indices for each cell in the first effectiveGridHeight rows.
     */
    private int calculateNumElements(int effectiveGridHeight) {
        return (width - 1) * (effectiveGridHeight - 1) * 2 * 3; //每个网格上有2个三角形，每个三角形有3个顶点
    }

    /**
     * A null array leaves the previous positions in place; the normal and colour updaters below
     * behave the same way.
     */
    public void updateMapGrid(float[] newVertices) {
        // 初始化顶点坐标数组
        if (newVertices != null ) {
            vertexBufferObject.updateBufferData(newVertices);
        }
    }

    public void updateNormalArray(float[] newNormalArray) {
        if (newNormalArray != null ) {
            normalBufferObject.updateBufferData(newNormalArray);
        }
    }

    public void updateColorArray(float[] newColorArray) {
        if (newColorArray != null ) {
            colorBufferObject.updateBufferData(newColorArray);
        }
    }

    private short[] createIndexData() {
        final short[] indexData = new short[numElements];

        // 0----1
        // |....|
        // 2----3
        int offset = 0;
        // Example, width 4, cell at row 0, col 0: corners 0, 1, 4, 5 give triangles (0, 4, 1) and
        // (1, 4, 5), both with the same winding. Indices are shorts drawn as unsigned, so width ×
        // height must stay at or below 65536.
        for (int row = 0; row < height-1; row ++) {
            for (int col = 0; col < width-1; col ++) {
                short topLeftIndexNum = (short) (row * width + col);
                short topRightIndexNum = (short) (row * width + col + 1);
                short bottomLeftIndexNum = (short) ((row+1)* width + col);
                short bottomRightIndexNum = (short) ((row+1) * width + col + 1);

                // Write index
                // 从左到右，从上到下编号。左上0 --> 右上1 --> 左下2 --> 右下3
                indexData[offset ++] = topLeftIndexNum;
                indexData[offset ++] = bottomLeftIndexNum;
                indexData[offset ++] = topRightIndexNum;
                indexData[offset ++] = topRightIndexNum;
                indexData[offset ++] = bottomLeftIndexNum;
                indexData[offset ++] = bottomRightIndexNum;
            }
        }

        return indexData;
    }

    /**
     * Frees all four buffer objects; draw must not run afterwards, and the shader program is kept.
     */
    public void releaseVertexBuffer() {
        vertexBufferObject.releaseAndDeleteBuffer();
        normalBufferObject.releaseAndDeleteBuffer();
        colorBufferObject.releaseAndDeleteBuffer();
        indexBufferObject.releaseAndDeleteBuffer();
    }
}
