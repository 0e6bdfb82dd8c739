/*
 * Draws one column of sonar data as a connected line through 1000 points, each with its own RGB
 * colour. The constructor sizes two VertexBufferObjects for those points and links the per-vertex
 * colour shader program. setPositionVertex and setColorVertex replace their contents between
 * frames, and draw attaches both to a_Position and a_Color and renders them with the caller's
 * matrix.
 */
package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class ScanPanelV3SinglePingDataDraw {

    private final int mProgram;
    private final static int COORDS_PER_POSITION_VERTEX = 2;// Number of coordinates per vertex in this array x+y
    private final static int COORDS_PER_COLOR_VERTEX = 3;// Number of coordinates per vertex in this array

    /**
     * Static, so all instances share it; the constructor sets it to 1000 and draw renders that
     * many points.
     */
    private static int data_points_per_column;// 幕布一个 column 上的数据点 个数
    FloatBuffer positionVertexBuffer;

    private final VertexBufferObject positionBufferObject; //  渲染单个数据点
    private final VertexBufferObject colorBufferObject; //  渲染单个数据点

    ScanPanelV3SinglePingDataDraw() {

        data_points_per_column = 1000;
        // 2 floats per point for X,Y and 3 for R,G,B, giving 2000 and 3000 floats.
        float[] position = new float[data_points_per_column * 2];
        float[] color = new float[data_points_per_column * 3];

        positionBufferObject = new VertexBufferObject(position);
        colorBufferObject = new VertexBufferObject(color);

        String vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithColor.glsl");
        String fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithColor.glsl");

        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);
    }


    /**
     * Null is ignored, so the previous positions stay in use.
     */
    void setPositionVertex(float[] positionVector) {
        if (positionVector != null) {
            // 数据点位置信息，   经过几何变换处理后的 一组浮点数，这些数据不断的在变化
            positionBufferObject.updateBufferData(positionVector);
        }
    }

    void setColorVertex(float[] colorVector) {
        if (colorVector != null) {
            colorBufferObject.updateBufferData(colorVector);
        }
    }

    public void bindData(int program) {
        int aPositionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        positionBufferObject.setVertexAttributePointer(0,
                aPositionLocation,
                COORDS_PER_POSITION_VERTEX,
                0);

        int aColorLocation = GLES20.glGetAttribLocation(program, "a_Color");
        colorBufferObject.setVertexAttributePointer(0,
                aColorLocation,
                COORDS_PER_COLOR_VERTEX,
                0);
    }

    public void draw(float[] mvpMatrix, int left_margin) {
        GLES20.glUseProgram(mProgram);
        bindData(mProgram);

        positionBufferObject.bindBuffer();
        colorBufferObject.bindBuffer();

        int mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        // The line width in pixels is taken from left_margin.
        GLES20.glLineWidth(left_margin);
        // 以折线连接所有数据点
        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, data_points_per_column);

        positionBufferObject.unBindBuffer();
        colorBufferObject.unBindBuffer();
    }


    /**
     * Releases both buffer objects, so it belongs after the last draw.
     */
    public void releaseVertexBuffer() {
        positionBufferObject.releaseAndDeleteBuffer();
        colorBufferObject.releaseAndDeleteBuffer();
    }
}
