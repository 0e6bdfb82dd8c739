/*
 * Draws a fixed color legend: a horizontal band of 10 vertices whose colors step through five
 * depth levels, rendered as indexed triangles from client-side buffers. The constructor computes
 * the index count, fills the position and color arrays in one pass and builds the triangle index
 * list. It copies all three into direct native-order buffers and links a shader program through
 * ScanPanelV3GLRenderer. draw binds those buffers to a_Position, a_Color and uMVPMatrix and draws
 * every index in one call.
 */
package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws the depth color legend of the 3D contour map as a strip of colored triangles.
 */
public class ScanPanelV3DBottomContourMapColorLegendDraw {

    private final int mProgram;

    private String vertexShaderCode;
    private String fragmentShaderCode;
    private int mPositionHandle;

    private int mColorHandle;
    private int mMVPMatrixHandle;

    private final int arrayHeight = 5;
    private final int arrayWidth = 2;

    /**
     * 5 x 2 = 10 vertices, giving 30 position floats and 40 color floats. These initializers run
     * in declaration order, after the grid sizes above and before the constructor body.
     */
    private int pointsOfBoxes = arrayWidth*arrayHeight ;
    private int totalPointsToDraw = pointsOfBoxes;
    // number of coordinates per vertex in this array
    private static final int COORDS_PER_POSITION_VERTEX = 3;
    private static final int COORDS_PER_COLOR_VERTEX = 4;

    private static final int BYTES_PER_FLOAT = 4;
    private static final int BYTES_PER_SHORT = 2;

    FloatBuffer positionVertexBuffer;
    FloatBuffer colorVertexBuffer;
    ShortBuffer drawListBuffer;

    private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT;
    private static int colorVertexStride = COORDS_PER_COLOR_VERTEX * BYTES_PER_FLOAT;


    private float[] positionVertexCoords = new float[totalPointsToDraw*COORDS_PER_POSITION_VERTEX];
    private float[] colorVertexCoords = new float[totalPointsToDraw*COORDS_PER_COLOR_VERTEX];

    private short[] drawListArray;

    private int numElements ;  //indexData data


    public ScanPanelV3DBottomContourMapColorLegendDraw() {

        // Calculate the indexs in the vertex arrays
        numElements = calculateNumElements();

        // layout of grid vertex
        generatePositionAndColorVertex();

        // index of grid to draw
        drawListArray = createIndexData();

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer positionByteBuffer = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                positionVertexCoords.length * BYTES_PER_FLOAT);
        // use the device hardware's native byte order
        positionByteBuffer.order(ByteOrder.nativeOrder());

        positionVertexBuffer = positionByteBuffer.asFloatBuffer();
        positionVertexBuffer.put(positionVertexCoords);
        positionVertexBuffer.position(0);


        // initialize byte buffer for the vertex colors
        ByteBuffer colorsByteBuffer = ByteBuffer.allocateDirect(
                // (# of color values * 4 bytes per float)
                colorVertexCoords.length * BYTES_PER_FLOAT);
        colorsByteBuffer.order(ByteOrder.nativeOrder());
        colorVertexBuffer = colorsByteBuffer.asFloatBuffer();
        colorVertexBuffer.put(colorVertexCoords);
        colorVertexBuffer.position(0);


        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 2 bytes per short)
                drawListArray.length * BYTES_PER_SHORT);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawListArray);
        // Each buffer is rewound to 0 after put, so GL reads from its first element.
        drawListBuffer.position(0);

        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithColor.glsl");
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithColor.glsl");

        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);
    }


    /**
     * Vertex (h, w) lands at index h*arrayWidth + w, the same row-major order that createIndexData
     * assumes. h moves x from -0.9 to -0.4 in steps of 0.125, and w moves y from 0.95 to 0.90. The
     * result is a thin horizontal strip at z = 1, whose two vertices in each h column share one
     * color.
     */
    private void generatePositionAndColorVertex() {

        // Legend grid of arrayHeight x arrayWidth vertices, colored by depth along the grid.

        int positionPointer=0;
        int colorPointer=0;

        float positionX , positionY ;  //  positionZ = 1.0f
        float rangeDepth = 1.0f ;

        float blockDepth;

        float colorR, colorG, colorB;

        for(int h=0; h < arrayHeight; h++){
            for(int w=0; w < arrayWidth; w++){

                positionX = -0.9f + (float)h*0.125f;
                positionY = 0.95f - (float)w*0.05f;

                positionVertexCoords[positionPointer++] = positionX;
                positionVertexCoords[positionPointer++] = positionY;
                positionVertexCoords[positionPointer++] = 1.0f;  //depth is 1

                // set color .
                // depth ==> color

                blockDepth = 1.0f - (float)h * 0.5f;  // 1 ~ -1

                // blockDepth runs 1, 0.5, 0, -0.5, -1 over h = 0..4, and negative depths take this
                // branch. For h=3, red is 1 - 0/0.5 + 0.5647059 = 1.5647059; for h=4 it is 1 - 1 +
                // 0.5647059 = 0.5647059.
                if(blockDepth < 0.0f){
                    colorR = 1.0f-Math.abs(-0.5f - blockDepth)/0.5f + 0.5647059f;
                }else {
                    // For h = 0, 1, 2, red is (0.15686275 + 0, 0.5 or 1) / 2, giving 0.0784,
                    // 0.3284 and 0.5784.
                    colorR = (0.15686275f + (1.0f-blockDepth)/rangeDepth)/2;
                }

                // Green peaks at depth 0 (0, 0.5, 1, 0.5, 0 across h), while blue falls linearly
                // (1, 0.75, 0.5, 0.25, 0).
                colorG = 1.0f- Math.abs(0.0f - blockDepth)/ rangeDepth ;
                colorB = 1.0f- (1.0f-blockDepth)/2;

                colorVertexCoords[colorPointer++] = colorR;
                colorVertexCoords[colorPointer++] = colorG;
                colorVertexCoords[colorPointer++] = colorB;
                colorVertexCoords[colorPointer++] = 1.0f;
            }
        }
    }

    /**
     * Indices are read from the client-side drawListBuffer, which GL does only while no element
     * array buffer is bound. All 24 indices form eight triangles, one pair per gap between
     * adjacent h columns, so colors blend across each band.
     */
    public void draw(float[] newMatrix) {
        // Add program to OpenGL environment
        GLES20.glUseProgram(mProgram);

        // get handle to vertex shader's a_Position member
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_POSITION_VERTEX,
                GLES20.GL_FLOAT, false,
                positionVertexStride, positionVertexBuffer);

        //Get handle to vertex shader's a_Color member
        mColorHandle = GLES20.glGetAttribLocation(mProgram, "a_Color");
        GLES20.glEnableVertexAttribArray(mColorHandle);
        GLES20.glVertexAttribPointer(mColorHandle, COORDS_PER_COLOR_VERTEX,
                GLES20.GL_FLOAT, false,
                colorVertexStride, colorVertexBuffer);

        //Apply the projection and view transformation
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, newMatrix, 0);

        // draw
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListArray.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mColorHandle);

    }

    private int calculateNumElements() {

        return  (arrayWidth - 1) * (arrayHeight - 1) * 2 * 3;
    }

    /**
     * For cell z the corners are tl = 2z, tr = 2z+1, bl = 2z+2 and br = 2z+3. For z=0 this yields
     * triangles (0,2,1) and (1,2,3), joining the two h=0 vertices to the two h=1 vertices.
     */
    private short[] createIndexData() {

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

    /**
     * All three buffers are dropped while drawListArray is kept; draw after this would pass null
     * buffers to GL.
     */
    public void releaseVertexBuffer() {
        positionVertexBuffer.clear();
        positionVertexBuffer = null;

        colorVertexBuffer.clear();
        colorVertexBuffer = null;

        drawListBuffer.clear();
        drawListBuffer = null;
    }

}
