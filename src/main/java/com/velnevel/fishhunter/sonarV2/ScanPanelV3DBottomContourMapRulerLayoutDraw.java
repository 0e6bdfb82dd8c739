/*
 * Builds the white line geometry for two rulers that run along the z axis at the left and right
 * edges of the 3D bottom map, each at its own height. updatePositionVertexCoords fills a fixed
 * 48-point array, with eleven ticks and one spine per side, and copies it into the GL buffer. draw
 * then renders those points as 24 separate line segments. Until the first update the buffer holds
 * only zeros, so every segment collapses to the origin.
 */
package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ScanPanelV3DBottomContourMapRulerLayoutDraw {
    private final static int COORDS_PER_POSITION_VERTEX = 3;
    private final static int BYTES_PER_FLOAT = 4;
    private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT;
    /**
     * 48 = 2 rulers x (11 ticks x 2 ends + 2 spine ends); generateVertex writes exactly this many
     * in both modes, so changing the tick count means changing this value too.
     */
    private int numOfPointsToDraw;
    private final int mProgram;
    FloatBuffer positionVertexBuffer;
    private float[] positionVertexCoords;
    /**
     * Opaque white, sent to u_Color and used for every segment.
     */
    private float[] colorVertexCoords = {1f, 1f, 1f, 1f,};
    private String vertexShaderCode;
    private String fragmentShaderCode;

    private int mPositionHandle;
    private int mColorHandle;
    private int mMVPMatrixHandle;


    /**
     * Must run on the GL thread, since it compiles and links the shaders at once.
     */
    public ScanPanelV3DBottomContourMapRulerLayoutDraw() {
        numOfPointsToDraw = 48;
        positionVertexCoords = new float[numOfPointsToDraw * 3];
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(positionVertexCoords.length * BYTES_PER_FLOAT);
        byteBuffer.order(ByteOrder.nativeOrder());
        positionVertexBuffer = byteBuffer.asFloatBuffer();

        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithUniformColor.glsl"); // The source code of vertex shader
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithUniformColor.glsl"); // The source code of fragment shader
        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(
                ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode),
                ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode));
    }

    /**
     * Writes the coordinates in place: the left ruler first at y = bottomALeftMos, then the right
     * one at y = bottomBRightMos. Ticks sit at z = -1 + g*0.2, running from -1 to 1.
     */
    private void generateVertex(int displayMode, float bottomALeftMos, float bottomBRightMos){
        if(displayMode == 0) {
            //Left ruler: ticks get shorter along z
            int sp = 0; //start pos
            float longUnit = (float) (0.2 * 2f / 2f);
            float shortUnit = (float) (0.030000001 * 2f / 2f);
            // In mode 0 the outer end of each tick moves in by 0.03 per step. For g = 0, d =
            // 11*0.03 = 0.33 and the left tick reaches x = -1.43; for g = 10, d = 0.03 and it
            // reaches x = -1.13.
            int shiftedPointsAmount = -11;
            float d;
            for (int g = 0; g < 11; g++) {
                d = -shiftedPointsAmount * shortUnit;

                positionVertexCoords[sp++] = -1f;
                positionVertexCoords[sp++] = bottomALeftMos;
                positionVertexCoords[sp++] = -1f + g * longUnit;

                positionVertexCoords[sp++] = -1.1f - d;
                positionVertexCoords[sp++] = bottomALeftMos;
                positionVertexCoords[sp++] = -1f + g * longUnit;
                shiftedPointsAmount++;
            }
            // In mode 0 the spine is slanted, from x = -1.35 at z = -1 to x = -1.05 at z = 1,
            // roughly following the shrinking tick ends.
            positionVertexCoords[sp++] = -1.3499999f;
            positionVertexCoords[sp++] = bottomALeftMos;
            positionVertexCoords[sp++] = -1f;
            positionVertexCoords[sp++] = -1f - 0.05f;
            positionVertexCoords[sp++] = bottomALeftMos;
            positionVertexCoords[sp++] = 1f;

            //Right ruler
            shiftedPointsAmount = -11;
            for (int g = 0; g < 11; g++) {
                d = -shiftedPointsAmount * shortUnit;
                positionVertexCoords[sp++] = 1f;
                positionVertexCoords[sp++] = bottomBRightMos;
                positionVertexCoords[sp++] = -1f + g * longUnit;

                // Mirror of the left side: each tick grows outward to 1.1 + d.
                positionVertexCoords[sp++] = 1.1f + d;
                positionVertexCoords[sp++] = bottomBRightMos;
                positionVertexCoords[sp++] = -1f + g * longUnit;
                shiftedPointsAmount++;
            }

            positionVertexCoords[sp++] = 1.3499999f;
            positionVertexCoords[sp++] = bottomBRightMos;
            positionVertexCoords[sp++] = -1f;
            positionVertexCoords[sp++] = 1f + 0.05f;
            positionVertexCoords[sp++] = bottomBRightMos;
            positionVertexCoords[sp++] = 1f;
        }else{
            //Left ruler: ticks of equal length
            int sp = 0; //start pos
            // In other modes every tick runs from ±1 to ±1.1, and the spine is straight at ±1.05.
            float longUnit = (float) (0.2 * 2f / 2f);
            for (int g = 0; g < 11; g++) {
                positionVertexCoords[sp++] = -1f;
                positionVertexCoords[sp++] = bottomALeftMos;
                positionVertexCoords[sp++] = -1f + g * longUnit;

                positionVertexCoords[sp++] = -1.1f;
                positionVertexCoords[sp++] = bottomALeftMos;
                positionVertexCoords[sp++] = -1f + g * longUnit;
            }
            positionVertexCoords[sp++] = -1.05f;
            positionVertexCoords[sp++] = bottomALeftMos;
            positionVertexCoords[sp++] = -1f;
            positionVertexCoords[sp++] = -1.05f;
            positionVertexCoords[sp++] = bottomALeftMos;
            positionVertexCoords[sp++] = 1f;

            //Right ruler
            for (int g = 0; g < 11; g++) {
                positionVertexCoords[sp++] = 1f;
                positionVertexCoords[sp++] = bottomBRightMos;
                positionVertexCoords[sp++] = -1f + g * longUnit;

                positionVertexCoords[sp++] = 1.1f;
                positionVertexCoords[sp++] = bottomBRightMos;
                positionVertexCoords[sp++] = -1f + g * longUnit;
            }

            positionVertexCoords[sp++] = 1.05f;
            positionVertexCoords[sp++] = bottomBRightMos;
            positionVertexCoords[sp++] = -1f;
            positionVertexCoords[sp++] = 1.05f;
            positionVertexCoords[sp++] = bottomBRightMos;
            positionVertexCoords[sp++] = 1f;
        }
    }
    /**
     * Rebuilds the array, copies all 144 floats into the buffer from position 0, then rewinds it
     * so draw reads from the first point.
     */
    public void updatePositionVertexCoords(int displayMode, float bottomALeftMos, float bottomBRightMos) {
        generateVertex(displayMode, bottomALeftMos, bottomBRightMos);
        positionVertexBuffer.put(positionVertexCoords);
        positionVertexBuffer.position(0);

    }

    public void draw(float[] mvpMatrix) {
        GLES20.glUseProgram(mProgram);

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_POSITION_VERTEX,
                GLES20.GL_FLOAT, false, positionVertexStride, positionVertexBuffer);

        mColorHandle = GLES20.glGetUniformLocation(mProgram, "u_Color");
        GLES20.glUniform4fv(mColorHandle, 1, colorVertexCoords, 0);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        // GL clamps widths outside the range the implementation supports, so the drawn width may
        // be less than 10.
        GLES20.glLineWidth(10f);

        // GL_LINES pairs consecutive points, which is why each tick and spine is written as two
        // points in a row.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, numOfPointsToDraw);

        GLES20.glDisableVertexAttribArray(mPositionHandle);
    }
    /**
     * After this, draw and updatePositionVertexCoords throw a NullPointerException; the GL program
     * is not deleted.
     */
    public void releaseVertexBuffer(){
        positionVertexBuffer.clear();
        positionVertexBuffer = null;
    }
}
