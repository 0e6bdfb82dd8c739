/*
 * Renders a two-row triangle mesh in opaque black; its vertex positions start at zero and are
 * replaced later through updateMapGrid. The constructor sizes the grid from w and h, builds
 * positions, colors and triangle indices, and hands them to VertexBufferObject and
 * IndexBufferObject. It then compiles and links a shader program. draw binds those buffer objects
 * to a_Position and a_Color, sets uMVPMatrix and issues one indexed triangle draw. numElements is
 * shared state: it sizes the index array and is the count passed to glDrawElements.
 */
package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

/**
 * Draws the bottom mesh of the 3D contour map using vertex and index buffer objects.
 */
public class ScanPanelV3DBottomContourMapBottomDraw {

    private static final int POSITION_COMPNENT_COUNT = 3;
    private static final int COLOR_COMPNENT_COUNT = 4;

    private final int width;
    private final int height;
    private int arrayWidth ;
    private final int arrayHeight ;
    private float[] heightmapVertices;
    private int numElements ;
    private short[] indexVertices;
    private float[] colorVertices;

    private final VertexBufferObject vertexBufferObject;
    private final VertexBufferObject colorBufferObject;
    private final IndexBufferObject indexBufferObject;

    private int indexObjectId = 0;

    private final String vertexShaderCode;
    private final String fragmentShaderCode;

    private final int mProgram;

    private int mPositionHandle;
    private int mColorHandle;
    private int mMVPMatrixHandle;

    public ScanPanelV3DBottomContourMapBottomDraw(int w, int h) {

        width = w ;
        height = h ;

        // Two rows of (w+h)*2-3 vertices each. For w=10, h=5 that is 27 per row, 54 vertices and
        // 162 position floats, all zero until updateMapGrid supplies data.
        arrayWidth = (width+height)*2 - 3 ;
        arrayHeight = 2;

        // 3 is because we have x, y, and z values

        heightmapVertices = new float[arrayWidth * arrayHeight * 3];

        // Calculate the indxs in the vertex arrays
        numElements = calculateNumElements(arrayWidth);

        // Generate the index data
        indexVertices = createIndexData(arrayWidth);

        // Generate a color for each vertex.
        colorVertices = createColorData();

        vertexBufferObject = new VertexBufferObject(heightmapVertices);
        colorBufferObject = new VertexBufferObject(colorVertices);
        indexBufferObject = new IndexBufferObject(indexVertices);

        indexObjectId = indexBufferObject.getBufferId();

        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderFor3dBottomWithoutLighting.glsl");
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderFor3dBottomWithoutLighting.glsl");

        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        mProgram = GLES20.glCreateProgram();             // create empty OpenGL Program
        GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(mProgram);                  // creates OpenGL program executables

        // The arrays are dropped once the buffer objects are built; later changes go only through
        // updateMapGrid and updateIndexArray.
        heightmapVertices = null;
        colorVertices = null;
        indexVertices =null;

    }

    public void draw(float[] mvpMatrix) {
        // Tell OpenGL to render this program
        GLES20.glUseProgram(mProgram);

        bindData(mProgram);

        vertexBufferObject.bindBuffer();
        colorBufferObject.bindBuffer();

        // Get handle to shape's transformation matrix
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        // While an element array buffer is bound, the final 0 is a byte offset into it rather than
        // a client pointer. Unbinding afterwards keeps later draws that pass client-side index
        // arrays from reading this buffer.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexObjectId);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, numElements, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        vertexBufferObject.unBindBuffer();
        colorBufferObject.unBindBuffer();

    }

    /**
     * Both attributes are set from their buffer objects at offset 0 with 3 and 4 components.
     */
    public void bindData(int program) {
        // Vertex array
        mPositionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        vertexBufferObject.setVertexAttributePointer(0, mPositionHandle, POSITION_COMPNENT_COUNT, 0);

        // Color array
        mColorHandle = GLES20.glGetAttribLocation(program, "a_Color");
        colorBufferObject.setVertexAttributePointer(0, mColorHandle, COLOR_COMPNENT_COUNT, 0);
    }

    /**
     * Two triangles of three indices per cell. For 27 per row and 2 rows: 26 * 1 * 6 = 156.
     */
    private int calculateNumElements(int rowElements) {

        return (rowElements - 1) * (arrayHeight - 1) * 2 * 3;
    }

    /**
     * A null heightData leaves the current positions in place.
     */
    public void updateMapGrid(float[] heightData) {

        if(heightData != null){
            // colors do not depend on position, so only the vertex data is refreshed
            vertexBufferObject.updateBufferData(heightData);
        }

    }

    private float[] createColorData() {

        float[] cd = new float[arrayWidth * arrayHeight*COLOR_COMPNENT_COUNT];

        int offset = 0;
        for (int z = 0; z < arrayHeight; z++) {
            for (int x = 0; x < arrayWidth; x++) {

                cd[offset++] = 0.0f;
                cd[offset++] = 0.0f;
                cd[offset++] = 0.0f;
                cd[offset++] = 1.0f;

            }
        }
        return cd;
    }

    /**
     * The parameter shadows the arrayWidth field, which stays as set by the constructor, so the
     * color data keeps its original size. Only the index count and the index buffer follow the new
     * width. numElements is recomputed first because createIndexData sizes its array from it.
     */
    public void updateIndexArray(int arrayWidth) {
        // re-calculate
        numElements = calculateNumElements(arrayWidth);
        indexBufferObject.updateBufferData(createIndexData(arrayWidth));
    }

    /**
     * Cell (z, x) has corners tl = z*w+x, tr = tl+1, bl = (z+1)*w+x and br = bl+1, emitted as
     * triangles (tl, bl, tr) and (tr, bl, br). With w = 27, cell 0 gives 0,27,1 and 1,27,28. The
     * short cast keeps the low 16 bits, which GL_UNSIGNED_SHORT reads as values up to 65535.
     */
    private short[] createIndexData(int arrayWidth) {

        short[] data = new short[numElements];
        int offset = 0;

        for (int z = 0; z < arrayHeight - 1; z++) {
            for (int x = 0; x < arrayWidth - 1; x++) {
                short topLeftIndex = (short) (z * arrayWidth + x);
                short topRightIndex = (short) (topLeftIndex + 1);
                short bottomLeftIndex = (short) ((z + 1) * arrayWidth + x);
                short bottomRightIndex = (short) (bottomLeftIndex + 1);

                data[offset++] = topLeftIndex;
                data[offset++] = bottomLeftIndex;
                data[offset++] = topRightIndex;
                data[offset++] = topRightIndex;
                data[offset++] = bottomLeftIndex;
                data[offset++] = bottomRightIndex;
            }
        }

        return data;
    }

    public void releaseVertexBuffer() {

        vertexBufferObject.releaseAndDeleteBuffer();
        colorBufferObject.releaseAndDeleteBuffer();
        indexBufferObject.releaseAndDeleteBuffer();
    }

}
