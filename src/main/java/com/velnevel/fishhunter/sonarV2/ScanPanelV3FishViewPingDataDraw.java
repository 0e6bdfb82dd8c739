package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one column of ping data as a colored line strip of up to 1000 vertices. Positions and
 * colors come from setPositionVertex and setColorVertex.
 */
public class ScanPanelV3FishViewPingDataDraw {

    private final int mProgram;


    FloatBuffer positionVertexBuffer;
    FloatBuffer colorVertexBuffer;

    private int mPositionHandle;
    private int mColorHandle;

    /**
     * These are static, so all instances share them and each constructor reallocates them. They
     * only set buffer sizes and are never filled.
     */
    private static float[] positionVertexArray;
    private static float[] colorVertexArray;

    private static int data_points_per_column = 0;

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

        // 1000 vertices give 3000 position floats (12000 bytes) and 4000 color floats (16000
        // bytes).
        positionVertexArray = new float [data_points_per_column * COORDS_PER_POSITION_VERTEX];
        colorVertexArray = new float [data_points_per_column * COORDS_PER_COLOR_VERTEX];
    }

    public ScanPanelV3FishViewPingDataDraw() {

        // initialize the vertex
        genInitialVertex();

        // allocateDirect zero-fills the buffer, so vertices not yet set sit at the origin with
        // zero color values.
        ByteBuffer positionVertexBB = ByteBuffer.allocateDirect(
                // # of vertex coordinate values * 4 bytes per float
                positionVertexArray.length * BYTES_PER_FLOAT);

        // use the device hardware's native byte order
        positionVertexBB.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        positionVertexBuffer = positionVertexBB.asFloatBuffer();

        // initialize the color buffer
        ByteBuffer colorVertexBB = ByteBuffer.allocateDirect(colorVertexArray.length * BYTES_PER_FLOAT);
        colorVertexBB.order(ByteOrder.nativeOrder());

        colorVertexBuffer = colorVertexBB.asFloatBuffer();

        // prepare shaders and OpenGL program
        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithColor.glsl");
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithColor.glsl");

        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);

    }


    public void setPositionVertex(float[] position_vertex_coords) {
        if (position_vertex_coords != null) {
            if (position_vertex_coords.length <= positionVertexArray.length * BYTES_PER_FLOAT) {
                // clear the value first then read the fresh data
                positionVertexBuffer.clear();
                positionVertexBuffer.put(position_vertex_coords);
                positionVertexBuffer.position(0);
            }
        }
    }

    public void setColorVertex(float[] color_vertex_coords) {
        if (color_vertex_coords != null) {
            if (color_vertex_coords.length <= colorVertexArray.length * BYTES_PER_FLOAT) {
                colorVertexBuffer.clear();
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
    public void draw(float[] mvpMatrix, int width, int view_point) {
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

        GLES20.glLineWidth(width);
        // view_point may be at most 1000. Vertices beyond the written data come from earlier calls
        // or are zeros.
        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, view_point); // need to have view_point number of vertex in the buffer
    }

    /**
     * After this, draw and both setters throw NullPointerException.
     */
    public void releaseVertexBuffer() {
        positionVertexBuffer.clear();
        positionVertexBuffer = null;

        colorVertexBuffer.clear();
        colorVertexBuffer = null;
    }

}
