/*
 * Draws a white front ruler as eight GL line segments: seven evenly spaced ticks plus one long
 * line spanning x from -1 to 1. updatePositionVertexCoords rebuilds the 16 vertices in a reused
 * array and copies them into a direct buffer. draw then hands that buffer to the shader program
 * linked in the constructor. Call updatePositionVertexCoords before the first draw, because the
 * freshly allocated buffer holds only zeros.
 */
package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ScanPanelV3DBottomContourMapFrontRulerDraw {

	/**
	 * Scratch array of 16 vertices × 3 coordinates (48 floats); each generateVertex call
	 * overwrites all of it.
	 */
	private float[] positionVertexCoords;
	
	/**
	 * Direct buffer that GL reads the vertices from; it is kept rewound to position 0 between
	 * fills.
	 */
	FloatBuffer positionVertexBuffer;
	
	// 7 tick lines and 1 long ruler line, 2 points each
	private int numOfPointsToDraw = 16;
	
	private String vertexShaderCode;
	private String fragmentShaderCode;
	
	private final int mProgram;
	
	private static final int BYTES_PER_FLOAT = 4;
	
	private static final int COORDS_PER_POSITION_VERTEX = 3;
	
	/**
	 * 12 bytes from one vertex to the next: three tightly packed floats.
	 */
	private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT;
	
	/**
	 * Opaque white RGBA, sent to the u_Color uniform on every draw.
	 */
	private float[] colorVertexCoords = { 
			1.0f, 1.0f, 1.0f, 1.0f  
	};
	
	//color variable
	private int mColorHandle;
	
	//position variable
	private int mPositionHandle;
	
	//matrix variable
    private int mMVPMatrixHandle;
    
	public ScanPanelV3DBottomContourMapFrontRulerDraw(){
		
		positionVertexCoords = new float[numOfPointsToDraw * COORDS_PER_POSITION_VERTEX];
		
		ByteBuffer bb = ByteBuffer.allocateDirect(
                positionVertexCoords.length * BYTES_PER_FLOAT);
        // Native byte order lets GL read the floats the way the platform stores them.
        bb.order(ByteOrder.nativeOrder());

        positionVertexBuffer = bb.asFloatBuffer();
        
        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithUniformColor.glsl");
		
		fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithUniformColor.glsl");
		
		int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		
		int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
		
		// Final handle, so one linked program serves every draw of this object.
		mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);
		
	}
	
	/*
	 * type 0 draws the tick marks across the ruler line,
	 * any other type draws them along the z axis
	 * */
	
	private void generateVertex(int type, float translateZ){
		
		// Half-width of the ruler: ticks and the long line stay within x from -a to a.
		float a = 1.0f;
		
		int positionIndex = 0;
		
		// Type 0 keeps every point at depth 1.01 and makes each tick 0.1 tall around translateZ in
		// the second coordinate. Tick x steps by a/3, giving -1, -0.667, -0.333, 0, 0.333, 0.667,
		// 1 for i = 0..6.
		if(type == 0){
		
			for(int i=0; i<7; i++){
			
				//short vertex line
				positionVertexCoords[positionIndex++] = -a + i * (a / 3.0f);
				positionVertexCoords[positionIndex++] = translateZ + 0.05f;
				positionVertexCoords[positionIndex++] = 1.01f; 
				positionVertexCoords[positionIndex++] = -a + i * (a / 3.0f);
				positionVertexCoords[positionIndex++] = translateZ - 0.05f;
				positionVertexCoords[positionIndex++] = 1.01f;
			}
		
			//long vertex line
			positionVertexCoords[positionIndex++] = -a;
			positionVertexCoords[positionIndex++] = translateZ; 
			positionVertexCoords[positionIndex++] = 1.01f; 
			positionVertexCoords[positionIndex++] = a;
			positionVertexCoords[positionIndex++] = translateZ; 
			positionVertexCoords[positionIndex++] = 1.01f; 
			
		}else{
			
			// Other types hold the second coordinate at translateZ and stretch each tick in depth
			// from 1.01 to 1.11. The long line sits at 1.06, halfway along the ticks.
			for(int i=0; i<7; i++){
				
				//short vertex line
				positionVertexCoords[positionIndex++] = -a + i * (a / 3.0f);
				positionVertexCoords[positionIndex++] = translateZ;
				positionVertexCoords[positionIndex++] = 1.01f; 
				positionVertexCoords[positionIndex++] = -a + i * (a / 3.0f);
				positionVertexCoords[positionIndex++] = translateZ; 
				positionVertexCoords[positionIndex++] = 1.11f;
			}
		
			//long vertex line
			positionVertexCoords[positionIndex++] = -a;
			positionVertexCoords[positionIndex++] = translateZ; 
			positionVertexCoords[positionIndex++] = 1.06f; 
			positionVertexCoords[positionIndex++] = a;
			positionVertexCoords[positionIndex++] = translateZ; 
			positionVertexCoords[positionIndex++] = 1.06f; 
		
		}
	}
	
	public void updatePositionVertexCoords(int type, float translateZ){
		generateVertex(type, translateZ);
		// put writes all 48 floats from the current position, which the rewind keeps at 0. Without
		// the rewind, the next put would overflow, and GL would not start at the first vertex.
		positionVertexBuffer.put(positionVertexCoords);
		positionVertexBuffer.position(0);
	}
	
	public void draw(float[] mvpMatrix) {
		
		//Add program to OpenGL ES environment
		GLES20.glUseProgram(mProgram);
		
		//get handle to vertex shader's a_Position member
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
		//enable the handle
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		//prepare coordinate data for position
		GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_POSITION_VERTEX,
				GLES20.GL_FLOAT, false, positionVertexStride, positionVertexBuffer);
		
		//change color
		mColorHandle = GLES20.glGetUniformLocation(mProgram, "u_Color");
		// Count 1 uploads the four floats as a single vec4.
		GLES20.glUniform4fv(mColorHandle, 1, colorVertexCoords, 0);
		
		//get handle to shape's transformation matrix
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        //pass the projection and view transformation to the shader
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
		
        // Width 5 applies to the line draw that follows; GL may clamp it to the line widths the
        // device supports.
        GLES20.glLineWidth(5.0f);
        
		//draw lines 
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, numOfPointsToDraw);
		
		// Turned off after the draw so this attribute array is not left enabled for whatever draws
		// next.
		GLES20.glDisableVertexAttribArray(mPositionHandle);
	}
	
	public void releaseVertexBuffer(){
		
		positionVertexBuffer.clear();
		// After this, updatePositionVertexCoords throws NullPointerException, so call it only when
		// the object is done.
		positionVertexBuffer = null;
	
	}
	
}
