/*
 * Draws a small direction indicator: a short horizontal neutral line that is always shown, plus an
 * upward or a downward arrow chosen on each draw call. The constructor fills fixed position and
 * color arrays and copies them into direct native-order float buffers. It then builds a shader
 * program through ScanPanelV3GLRenderer. draw feeds those client-side buffers to a_Position and
 * a_Color and issues line-strip draws over slices of the same 12 vertices. Vertex i owns position
 * floats 3i..3i+2 and color floats 4i..4i+3, so both arrays must keep the same vertex order.
 */
package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ScanPanelV3BottomTrollingViewIndicatorDraw {
    private final int mProgram;

    private String vertexShaderCode;
    private String fragmentShaderCode;
    private int mPositionHandle;

    private int mColorHandle;
    private int mMVPMatrixHandle;

    // number of coordinates per vertex in this array
    private static final int COORDS_PER_POSITION_VERTEX = 3;
    private static final int COORDS_PER_COLOR_VERTEX = 4;

    private static final int BYTES_PER_FLOAT = 4;

    FloatBuffer positionVertexBuffer;
    FloatBuffer colorVertexBuffer;

    /**
     * Byte step between vertices: 3 floats * 4 bytes = 12 for positions and 4 * 4 = 16 for colors.
     * Each attribute has its own tightly packed buffer, so these equal one vertex's size.
     */
    private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT;
    private static int colorVertexStride = COORDS_PER_COLOR_VERTEX * BYTES_PER_FLOAT;

    private int pointsOfArrows = 5;
    private int pointsOfNeutralLine = 2;

    /**
     * 12 vertices in a fixed order: 0-1 are the neutral line, 2-6 the up arrow and 7-11 the down
     * arrow. draw relies on this order for its first-vertex offsets. This gives 36 position floats
     * and 48 color floats.
     */
    private int numOfPoints = (pointsOfArrows * 2) + pointsOfNeutralLine;
    private int totalPointsToDraw = numOfPoints * COORDS_PER_POSITION_VERTEX;
    private int totalColorPoints = numOfPoints * COORDS_PER_COLOR_VERTEX;

    private float[] positionVertexCoords = new float[totalPointsToDraw];
    private float[] colorVertexCoords = new float[totalColorPoints];

    public ScanPanelV3BottomTrollingViewIndicatorDraw() {

        // Both arrays must be filled before put copies them into the buffers below; later edits to
        // the arrays would not reach the buffers.
        generateLayoutVertex();
        generateColorVertex();

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer positionByteBuffer = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                positionVertexCoords.length* BYTES_PER_FLOAT);
        // use the device hardware's native byte order
        positionByteBuffer.order(ByteOrder.nativeOrder());

        positionVertexBuffer = positionByteBuffer.asFloatBuffer();
        positionVertexBuffer.put(positionVertexCoords);
        // After put the position sits at the end, so it is rewound for glVertexAttribPointer to
        // read from the first float.
        positionVertexBuffer.position(0);

        // initialize byte buffer for the vertex colors
        ByteBuffer colorsByteBuffer = ByteBuffer.allocateDirect(
                // (# of color values * 4 bytes per float)
                colorVertexCoords.length * BYTES_PER_FLOAT);
        colorsByteBuffer.order(ByteOrder.nativeOrder());
        colorVertexBuffer = colorsByteBuffer.asFloatBuffer();
        colorVertexBuffer.put(colorVertexCoords);
        colorVertexBuffer.position(0);

        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithColor.glsl");
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithColor.glsl");

        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);
    }



    /**
     * Every vertex has z = 1.0. The up arrow runs from its left barb (-0.9, 0.15) to the tip
     * (-0.85, 0.2) and on to the right barb (-0.8, 0.15). It then goes back to the tip and down
     * the shaft to (-0.85, 0.01), so one strip draws both head and shaft. The down arrow mirrors
     * it in y, and the neutral line spans x from -0.9 to -0.8 at y = 0.
     */
    private void generateLayoutVertex() {

        // neutral line (2 points), then up arrow and down arrow (5 points each), drawn as line strips
        positionVertexCoords[0] = -0.9f;
        positionVertexCoords[1] = 0.0f;
        positionVertexCoords[2] = 1.0f;
        positionVertexCoords[3] = -0.8f;
        positionVertexCoords[4] = 0.0f;
        positionVertexCoords[5] = 1.0f;
        positionVertexCoords[6] = -0.9f;
        positionVertexCoords[7] = 0.15f;
        positionVertexCoords[8] = 1.0f;
        positionVertexCoords[9] = -0.85f;
        positionVertexCoords[10] =  0.2f;
        positionVertexCoords[11] =  1.0f;
        positionVertexCoords[12] =  -0.8f;
        positionVertexCoords[13] =  0.15f;
        positionVertexCoords[14] =  1.0f;
        positionVertexCoords[15] =  -0.85f;
        positionVertexCoords[16] =  0.2f;
        positionVertexCoords[17] =  1.0f;
        positionVertexCoords[18] =  -0.85f;
        positionVertexCoords[19] =  0.01f;
        positionVertexCoords[20] =  1.0f;
        positionVertexCoords[21] =  -0.9f;
        positionVertexCoords[22] =  -0.15f;
        positionVertexCoords[23] =  1.0f;
        positionVertexCoords[24] =  -0.85f;
        positionVertexCoords[25] =  -0.2f;
        positionVertexCoords[26] =  1.0f;
        positionVertexCoords[27] =  -0.8f;
        positionVertexCoords[28] =  -0.15f;
        positionVertexCoords[29] =  1.0f;
        positionVertexCoords[30] =  -0.85f;
        positionVertexCoords[31] =  -0.2f;
        positionVertexCoords[32] =  1.0f;
        positionVertexCoords[33] =  -0.85f;
        positionVertexCoords[34] =  -0.01f;
        positionVertexCoords[35] =  1.0f;



    }

    /**
     * Colors follow the same vertex order as the positions, 4 floats each, so colorPointer ends at
     * 2*4 + 5*4 + 5*4 = 48.
     */
    private void generateColorVertex() {

        // neutral line is blue, up arrow green, down arrow red
        int colorPointer=0;
        for (int i = 0; i < pointsOfNeutralLine; i++) {
            colorVertexCoords[colorPointer++] = 0.0f;  //R
            colorVertexCoords[colorPointer++] = 0.0f;  //G
            colorVertexCoords[colorPointer++] = 1.0f;  //B
            colorVertexCoords[colorPointer++] = 1.0f;  //A
        }

        for (int i = 0; i < pointsOfArrows; i++) {
            colorVertexCoords[colorPointer++] = 0.0f;  //R
            colorVertexCoords[colorPointer++] = 1.0f;  //G
            colorVertexCoords[colorPointer++] = 0.0f;  //B
            colorVertexCoords[colorPointer++] = 1.0f;  //A
        }

        for (int i = 0; i < pointsOfArrows; i++) {
            colorVertexCoords[colorPointer++] = 1.0f;  //R
            colorVertexCoords[colorPointer++] = 0.0f;  //G
            colorVertexCoords[colorPointer++] = 0.0f;  //B
            colorVertexCoords[colorPointer++] = 1.0f;  //A
        }

    }

    /**
     * Attribute and uniform locations are looked up again on every call, and the client-side
     * buffers are re-pointed each time. Any showId other than 1 or 2 draws only the neutral line.
     */
    public void draw(float[] newMatrix, int showId) {
        // Add program to OpenGL environment
        GLES20.glUseProgram(mProgram);

        // get handle to vertex shader's a_Position member
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Prepare the position coordinate data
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

        // Line width is global GL state rather than part of the program, so it is set before each
        // draw. Drivers may clamp 10 to their supported range.
        GLES20.glLineWidth(10.0f);

        // Draw neutral line
        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, pointsOfNeutralLine);

        // The up arrow starts at vertex 2, just after the two neutral-line vertices. The down
        // arrow starts at 2 + 5 = 7, and each draws 5 vertices.
        if(showId == 1) {
            // Draw trolling boat upwards line.
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, pointsOfNeutralLine, pointsOfArrows);
        } else if(showId == 2) {
            // Draw trolling boat downwards line.
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, pointsOfNeutralLine + pointsOfArrows, pointsOfArrows);
        }



        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mColorHandle);

    }

    /**
     * clear only resets the buffers' position and limit; the references are then dropped. After
     * this call draw would hand null buffers to glVertexAttribPointer, and the GL program itself
     * is left in place.
     */
    public void releaseVertexBuffer() {
        positionVertexBuffer.clear();
        positionVertexBuffer = null;

        colorVertexBuffer.clear();
        colorVertexBuffer = null;
    }

}
