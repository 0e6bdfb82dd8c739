package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws flasher data as 1000 short radial segments forming a ring between radius 0.5 and 0.7. Only
 * the colors change after construction.
 */
public class ScanPanelV3FlasherDataDraw {

    private final int mProgram;


    FloatBuffer positionVertexBuffer;
    FloatBuffer colorVertexBuffer;

    private int mPositionHandle;
    private int mColorHandle;



    private static float[] positionVertexArray;
    private static float[] colorVertexArray;

    private static int data_points_per_column = 0;

    /**
     * This is evaluated at class load while data_points_per_column is still 0, so it stays 0 until
     * genInitialVertex sets it to 2000. draw relies on a constructor having run.
     */
    private static int vertex_points_per_ping = data_points_per_column * 2;

    private String vertexShaderCode;
    private String fragmentShaderCode;
    private int mMVPMatrixHandle;

    // Bytes per float
    private static final int BYTES_PER_FLOAT = 4;

    // Number of coordinates per vertex for position vertex
    private static final int COORDS_PER_POSITION_VERTEX = 3;

    // Stride between vertices for position vertex
    private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT; // 12 bytes

    // Number of coordinates per vertex for color vertex
    private static final int COORDS_PER_COLOR_VERTEX = 4;

    // Stride between vertices for color vertex
    private static int colorVertexStride = COORDS_PER_COLOR_VERTEX * BYTES_PER_FLOAT; // 16 bytes


    private void genInitialVertex() {

        data_points_per_column = 1000;
        vertex_points_per_ping = data_points_per_column * 2;
        // 2000 vertices give 6000 position floats and 8000 color floats. Colors stay zero until
        // setColorVertex.
        positionVertexArray = new float [vertex_points_per_ping * COORDS_PER_POSITION_VERTEX];
        colorVertexArray = new float [vertex_points_per_ping * COORDS_PER_COLOR_VERTEX];

        // initialize ring coordinates: inner (0.5) and outer (0.7) point per data point
        double delta_angle = 0f, angle = 0f;
        // Each data point writes 6 floats: an inner vertex at radius 0.5, then an outer one at
        // 0.7. GL_LINES pairs them into one segment per point.
        for (int gen_vertex_points=0; gen_vertex_points<data_points_per_column; gen_vertex_points++) {

            angle = ((float) gen_vertex_points / (float) data_points_per_column);
            // This is the fraction of a full turn, so point 250 gives 0.25 × 2π = π/2.
            delta_angle = angle * 2f * Math.PI;

            // x uses sin and y uses cos, so point 0 is at the top (0, 0.5) and the angle grows
            // clockwise. Point 250 lands at (0.5, 0).
            positionVertexArray[gen_vertex_points*6 + 0] = (float) Math.sin(delta_angle) * 0.5f;
            positionVertexArray[gen_vertex_points*6 + 1] = (float) Math.cos(delta_angle) * 0.5f;
            positionVertexArray[gen_vertex_points*6 + 2] = -0.5f;

            positionVertexArray[gen_vertex_points*6 + 3] = (float) Math.sin(delta_angle) * 0.7f;
            positionVertexArray[gen_vertex_points*6 + 4] = (float) Math.cos(delta_angle) * 0.7f;
            positionVertexArray[gen_vertex_points*6 + 5] = -0.5f;


        }

    }

    public ScanPanelV3FlasherDataDraw() {

        // initialize the vertex
        genInitialVertex();

        ByteBuffer positionVertexBB = ByteBuffer.allocateDirect(
                // # of vertex coordinate values * 4 bytes per float
                positionVertexArray.length * BYTES_PER_FLOAT);

        // use the device hardware's native byte order
        positionVertexBB.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        positionVertexBuffer = positionVertexBB.asFloatBuffer();
        positionVertexBuffer.put(positionVertexArray);
        positionVertexBuffer.position(0);

        // initialize the color buffer
        ByteBuffer colorVertexBB = ByteBuffer.allocateDirect(colorVertexArray.length * BYTES_PER_FLOAT);
        colorVertexBB.order(ByteOrder.nativeOrder());

        colorVertexBuffer = colorVertexBB.asFloatBuffer();
        colorVertexBuffer.put(colorVertexArray);
        colorVertexBuffer.position(0);

        // prepare shaders and OpenGL program
        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithColor.glsl");
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithColor.glsl");

        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);

    }


    public void setColorVertex(float[] color_vertex_coords) {
        if (color_vertex_coords != null) {
            if (color_vertex_coords.length <= colorVertexArray.length * BYTES_PER_FLOAT) {
                // There is no clear here, but position was reset to 0 after the previous put, so
                // each call still writes from the first vertex. Each vertex takes 4 floats, 8000
                // for the whole ring.
                colorVertexBuffer.put(color_vertex_coords);
                colorVertexBuffer.position(0);
            }
        }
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

        // Get handle to vertex shader's a_Color attribute
        mColorHandle = GLES20.glGetAttribLocation(mProgram, "a_Color");

        // Enable a handle to color vertexes
        GLES20.glEnableVertexAttribArray(mColorHandle);

        //Prepare the color coordinate data
        GLES20.glVertexAttribPointer(
                mColorHandle, COORDS_PER_COLOR_VERTEX,
                GLES20.GL_FLOAT, false, colorVertexStride, colorVertexBuffer);

        // get handler to matrix transformation in shader
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        // 2000 vertices form 1000 separate segments, one per data point.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertex_points_per_ping); // need to have vertex_points_per_ping number of vertex in the buffer

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mColorHandle);
    }

    /**
     * After this, draw and setColorVertex throw NullPointerException.
     */
    public void releaseVertexBuffer() {
        positionVertexBuffer.clear();
        positionVertexBuffer = null;

        colorVertexBuffer.clear();
        colorVertexBuffer = null;
    }

}
