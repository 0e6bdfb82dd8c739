package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A fixed overlay of three concentric circles (radius 0.7, 0.5 and 0.3) plus 8 tick marks on the
 * 0.5 circle, all drawn in one uniform white.
 */
public class ScanPanelV3FlasherLayoutDraw {
    private final int mProgram;
    FloatBuffer positionVertexBuffer;

    private float[] colorVertexCoords;


    private int mPositionHandle;
    private int mColorHandle;


    private String vertexShaderCode;
    private String fragmentShaderCode;
    private int mMVPMatrixHandle;
    /**
     * 360 vertices per circle, one per degree.
     */
    private int oneCircleVertexCount = 3 * 120 ; // 1 degree per vertex

    /**
     * 360 / 8 = 45 vertices between ticks.
     */
    private int tickInPoint = oneCircleVertexCount / 8 ; // 8 ticks per circle, one every 45 degrees

    private int totalVertexCount = oneCircleVertexCount * 3;

    private float center_x = 0.0f;
    private float center_y = 0.0f;

    /**
     * 8 ticks × 2 endpoints × 3 floats = 48 floats.
     */
    private float[] tickVertexCoords = new float[16 * 3];
    /**
     * 1080 circle vertices × 3 + 48 = 3288 floats. The tick vertices fill the tail, starting at
     * vertex 1080.
     */
    private float[] positionVertexCoords = new float [totalVertexCount * 3 + tickVertexCoords.length];


    // Bytes per float
    private static final int BYTES_PER_FLOAT = 4;

    // Number of coordinates per vertex for position vertex
    private static final int COORDS_PER_POSITION_VERTEX = 3;

    // Stride between vertices for position vertex
    private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT; // 12 bytes


    /**
     * Fills 360 vertices of one circle starting at vertex offset_value. Each circle's first vertex
     * is at angle 0, i.e. (center_x + radius, center_y). When radius is 0.5f it also fills
     * tickVertexCoords.
     */
    private void initialVertex(int offset_value, float radius) {
        int thisVertex = offset_value; int thisX = 0, thisY = 0, thisZ = 0;

        int tickCount = 0;

        int tickArrayIndex = 0;
        for (; thisVertex<oneCircleVertexCount + offset_value; thisVertex++) {
            int zeroBaseIndexVertex = thisVertex - offset_value; // thisVertex - offset_value = zeroBase

            double delta_angle = ((float) zeroBaseIndexVertex / (float) oneCircleVertexCount) * 2f * Math.PI;

            thisX = 3 * thisVertex;
            positionVertexCoords[thisX + 0] = center_x + (float) Math.cos(delta_angle) * radius; //x

            thisY = 3 * thisVertex + 1;
            positionVertexCoords[thisY] = center_y + (float) Math.sin(delta_angle) * radius; //y

            thisZ = 3 * thisVertex + 2;
            positionVertexCoords[thisZ] = 0.0f; //z

            // tick marks are generated only on the 0.5 circle, alternating long and short
            if ((zeroBaseIndexVertex == tickCount*tickInPoint) && (radius ==0.5f) )
            {
                // Ticks land on zero-based vertices 0, 45, …, 315. The exact float compare holds
                // because the constructor passes the literal 0.5f.
                tickCount +=1;

                int xIndex = 3 * thisVertex;
                int yIndex = 3 * thisVertex + 1;
                int zIndex = 3 * thisVertex + 2;

                tickVertexCoords[tickArrayIndex++] = positionVertexCoords[xIndex];
                tickVertexCoords[tickArrayIndex++] = positionVertexCoords[yIndex];
                tickVertexCoords[tickArrayIndex++] = positionVertexCoords[zIndex];

                // Each tick runs from the circle point inward. Odd ticks end at radius 0.5/1.3 ≈
                // 0.385 and even ones at 0.5/1.1 ≈ 0.455, giving alternating long and short marks.
                // The division scales toward the origin, not toward center_x/center_y.
                if ((tickCount %2) == 0) {
                    tickVertexCoords[tickArrayIndex++] = positionVertexCoords[xIndex] / 1.1f;
                    tickVertexCoords[tickArrayIndex++] = positionVertexCoords[yIndex] / 1.1f;
                    tickVertexCoords[tickArrayIndex++] = 0.0f;

                }
                else {
                    tickVertexCoords[tickArrayIndex++] = positionVertexCoords[xIndex] / 1.3f;
                    tickVertexCoords[tickArrayIndex++] = positionVertexCoords[yIndex] / 1.3f;
                    tickVertexCoords[tickArrayIndex++] = 0.0f;

                }

            }
        }

    }

    public ScanPanelV3FlasherLayoutDraw() {

        // initialize vertex array first circle, outer (around 0.7f)
        initialVertex(0, 0.7f);

        // initialize vertex array second circle, inner (around 0.5f)
        initialVertex(oneCircleVertexCount, 0.5f);

        // Each call writes its own 360-vertex block, at vertex 0, 360 or 720.
        initialVertex(oneCircleVertexCount * 2, 0.3f);

        // Copies the 48 tick floats into the last 48 slots, which are vertices 1080–1095.
        for (int i=0; i < tickVertexCoords.length; i+=1) {
            positionVertexCoords[(positionVertexCoords.length - tickVertexCoords.length) + i] = tickVertexCoords[i] ;
        }

        // initialize position vertex buffer

        ByteBuffer positionVertexBB = ByteBuffer.allocateDirect(
                // # of vertex coordinate values * 4 bytes per float
                positionVertexCoords.length * BYTES_PER_FLOAT);

        // use the device hardware's native byte order
        positionVertexBB.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        positionVertexBuffer = positionVertexBB.asFloatBuffer();
        positionVertexBuffer.put(positionVertexCoords);
        positionVertexBuffer.position(0);


        // initialize color coords
        colorVertexCoords = new float[] {1f, 1f , 1f, 1f }; // white

        // prepare shaders and OpenGL program
        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithUniformColor.glsl");
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithUniformColor.glsl");

        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);

    }


    /**
     * Encapsulates the OpenGL ES instructions for drawing this shape.
     *
     * @param mvpMatrix - The Model View Project matrix in which to draw
     * this shape.
     */
    public void draw(float[] mvpMatrix) {
        // Add program to OpenGL ES environment
        GLES20.glUseProgram(mProgram);

        // Get handle to vertex shader's a_Position attribute
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");

        // Enable a handle to the line vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Prepare the line coordinate data
        GLES20.glVertexAttribPointer(
                mPositionHandle, COORDS_PER_POSITION_VERTEX,
                GLES20.GL_FLOAT, false,
                positionVertexStride, positionVertexBuffer);


        mColorHandle = GLES20.glGetUniformLocation(mProgram, "u_Color");
        // The color is a uniform, so circles and ticks share it.
        GLES20.glUniform4fv(mColorHandle, 1, colorVertexCoords, 0);

        // get handler to matrix transformation in shader
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        GLES20.glLineWidth(10);
        // Each circle is its own LINE_LOOP, so circles are not joined to each other, and each loop
        // closes its last vertex back to its first.
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, oneCircleVertexCount);

        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, oneCircleVertexCount, oneCircleVertexCount);


        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, oneCircleVertexCount * 2, oneCircleVertexCount);

        GLES20.glLineWidth(10);
        int tickCount = tickVertexCoords.length / COORDS_PER_POSITION_VERTEX;
        // 48 / 3 = 16 vertices, drawn as 8 separate tick segments.
        GLES20.glDrawArrays(GLES20.GL_LINES,oneCircleVertexCount * 3, tickCount);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
    }

    /**
     * After this, draw throws NullPointerException.
     */
    public void releaseVertexBuffer() {

        positionVertexBuffer.clear();
        positionVertexBuffer = null;

    }
}
