/*
 * Draws one line segment, 10 pixels wide, in a fixed yellow (RGBA 1, 1, 0, 1) between two XYZ
 * points given through setPositionVertex. The constructor allocates a six-float direct buffer and
 * links the uniform-colour shader program. draw attaches the buffer to a_Position, sets u_Color
 * and uMVPMatrix, and draws the two vertices as GL_LINES.
 */
package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ScanPanelV3SurfaceReverbDraw {

    private final int mProgram;
    private String vertexShaderCode;
    private String fragmentShaderCode;

    private final static int COORDS_PER_POSITION_VERTEX = 3;// Number of coordinates per vertex in this array
    private final static int BYTES_PER_FLOAT = 4;
    //triangle vertex stride   float--->4 is bytes  of  float
    private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT;

    private int mColorHandle;
    private int mMVPMatrixHandle;
    private int mPositionHandle;
    private int pointsOfTriangle = 3;
    private int pointsOfLine = 2; // 线段
    /**
     * Two endpoints of three coordinates each make six floats, the size of the buffer made in the
     * constructor.
     */
    private float positionVertexCoords[] = new float[pointsOfLine * COORDS_PER_POSITION_VERTEX];
    private float colorVertexCoords[] = {1.0f, 1.0f, 0.0f, 1.0f};

    private FloatBuffer positionVertexBuffer;

    public ScanPanelV3SurfaceReverbDraw() {
        // initialize vertex byte buffer for shape positionVertexCoords
        ByteBuffer bb = ByteBuffer.allocateDirect(positionVertexCoords.length * BYTES_PER_FLOAT);     // (# of coordinate values * 4 bytes per float)
        bb.order(ByteOrder.nativeOrder());  // use the device hardware's native byte order
        positionVertexBuffer = bb.asFloatBuffer();  // create a floating point buffer from the ByteBuffer

        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithUniformColor.glsl");
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithUniformColor.glsl");
        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);
    }

    /**
     * positionVector may hold at most 6 floats, or put throws BufferOverflowException. A shorter
     * array overwrites only the leading floats and keeps the rest from the last call, and null
     * keeps the old line. The rewind lets the next put and glVertexAttribPointer start at the
     * first float.
     */
    public void setPositionVertex(float[] positionVector) {
        if (positionVector != null) {
            positionVertexBuffer.put(positionVector);
            positionVertexBuffer.position(0);
        }
    }

    public void draw(float[] mvpMatrix) {
        GLES20.glUseProgram(mProgram);

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
        GLES20.glEnableVertexAttribArray(mPositionHandle); // 通道接受voxel 顶点数据，
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_POSITION_VERTEX, GLES20.GL_FLOAT, false,
                positionVertexStride, positionVertexBuffer);

        // get handle to fragment shader's u_Color member
        mColorHandle = GLES20.glGetUniformLocation(mProgram, "u_Color");
        // Set color for drawing
        GLES20.glUniform4fv(mColorHandle, 1, colorVertexCoords, 0);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        GLES20.glLineWidth(10);  // 设置线宽，  单位是像素
        // Until setPositionVertex is first called, the buffer holds the zeros from allocateDirect,
        // so both ends lie at the origin.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, pointsOfLine);

        GLES20.glDisableVertexAttribArray(mPositionHandle);
    }

    /**
     * The buffer becomes null, so setPositionVertex and draw must not be called after this.
     */
    public void releaseVertexBuffer() {
        positionVertexBuffer.clear();
        positionVertexBuffer = null;
    }
}
