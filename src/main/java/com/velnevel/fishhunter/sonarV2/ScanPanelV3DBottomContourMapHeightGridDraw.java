/*
 * Draws a white height grid of six separate line strips, four points each. Four strips run across
 * x at depths 0.6, 0.2, -0.2 and -0.6, and two run along depth at x = ±1/3. Each strip drops from
 * topEdge to a base just above translateZ in the second coordinate, runs across, and rises back to
 * topEdge. updatePositionVertexCoords rebuilds the 24 vertices into a reused array and copies them
 * into a direct buffer, which draw renders strip by strip.
 */
package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ScanPanelV3DBottomContourMapHeightGridDraw {

	private float[] positionVertexCoords;

	/**
	 * Direct, native-order copy of positionVertexCoords that GL reads; it is rewound after each
	 * fill.
	 */
	FloatBuffer positionVertexBuffer;

	// 6 line strips of 4 points each
	int numOfPointsToDrawLine = 4;

	int numOfLines = 6;
	/**
	 * 24 vertices, so the scratch array holds 72 floats.
	 */
	int numOfPointsToDraw = numOfPointsToDrawLine * numOfLines;

	private String vertexShaderCode;
	private String fragmentShaderCode;
	private final int mProgram;
	
	private static final int BYTES_PER_FLOAT = 4;
	private static final int COORDS_PER_POSITION_VERTEX = 3;
	private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT;
	
	private float[] colorVertexCoords = { 
			1.0f, 1.0f, 1.0f, 1.0f  
	};
	
	//color variable
	private int mColorHandle;
	//position variable
	private int mPositionHandle;
    //matrix variable
    private int mMVPMatrixHandle;
    
	public ScanPanelV3DBottomContourMapHeightGridDraw(){
		
		positionVertexCoords = new float[numOfPointsToDraw * COORDS_PER_POSITION_VERTEX];
		
		ByteBuffer bb = ByteBuffer.allocateDirect(
                positionVertexCoords.length * BYTES_PER_FLOAT);
        bb.order(ByteOrder.nativeOrder());

        positionVertexBuffer = bb.asFloatBuffer();
        
        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithUniformColor.glsl");
		
		fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithUniformColor.glsl");
		
		int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		
		int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
		
		mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);
	}
	
	private void generatePositionVertex(float translateZ, float topEdge){
		
		float a = 1.0f;
		// 0.4 is one of five equal steps across the span 2a. Only the four inner positions get
		// strips: i=1..4 gives 1-0.4i = 0.6, 0.2, -0.2, -0.6.
		float interval = 2*a / 5.0f;
		
		// Base of every strip, 0.01 above translateZ; for example, translateZ -0.5 gives -0.49.
		float edge = translateZ + 0.01f;
		
		int positionIndex = 0;
		
		// four strips spread along the z axis
		for(int i=1; i<5; i++){
		
			float tempPositive = a - i*interval;
		
			//vertical line horizontal plane
			positionVertexCoords[positionIndex++] = -1.0f;
			// Points go top-left, bottom-left, bottom-right, top-right, so each strip traces a U
			// shape.
			positionVertexCoords[positionIndex++] = topEdge;
			positionVertexCoords[positionIndex++] = tempPositive;
			positionVertexCoords[positionIndex++] = -1.0f;
			positionVertexCoords[positionIndex++] = edge;
			positionVertexCoords[positionIndex++] = tempPositive;
			//side vertical line
			positionVertexCoords[positionIndex++] = 1.0f;
			positionVertexCoords[positionIndex++] = edge;
			positionVertexCoords[positionIndex++] = tempPositive;
			positionVertexCoords[positionIndex++] = 1.0f;
			positionVertexCoords[positionIndex++] = topEdge;
			positionVertexCoords[positionIndex++] = tempPositive;
			
		}
		
		//vertical line horizontal plane
		positionVertexCoords[positionIndex++] = -0.33333334f;
		// The last two strips each hold x fixed (first -1/3, then 1/3) and run in depth from 1 to
		// -1.
		positionVertexCoords[positionIndex++] = topEdge;
		positionVertexCoords[positionIndex++] = 1.0f;
		positionVertexCoords[positionIndex++] = -0.33333334f;
		positionVertexCoords[positionIndex++] = edge;
		positionVertexCoords[positionIndex++] = 1.0f;
		//side vertical line
		positionVertexCoords[positionIndex++] = -0.33333334f;
		positionVertexCoords[positionIndex++] = edge;
		positionVertexCoords[positionIndex++] = -1.0f;
		positionVertexCoords[positionIndex++] = -0.33333334f;
		positionVertexCoords[positionIndex++] = topEdge;
		positionVertexCoords[positionIndex++] = -1.0f;
		
		//vertical line horizontal plane
		positionVertexCoords[positionIndex++] = 0.33333334f;
		positionVertexCoords[positionIndex++] = topEdge;
		positionVertexCoords[positionIndex++] = 1.0f;
		positionVertexCoords[positionIndex++] = 0.33333334f;
		positionVertexCoords[positionIndex++] = edge;
		positionVertexCoords[positionIndex++] = 1.0f;
		//side vertical line
		positionVertexCoords[positionIndex++] = 0.33333334f;
		positionVertexCoords[positionIndex++] = edge;
		positionVertexCoords[positionIndex++] = -1.0f;
		positionVertexCoords[positionIndex++] = 0.33333334f;
		positionVertexCoords[positionIndex++] = topEdge;
		positionVertexCoords[positionIndex++] = -1.0f;
		
	}
	
	 
	 public void updatePositionVertexCoords(float translateZ, float topEdge){
		 generatePositionVertex(translateZ, topEdge);
		 // Writes all 72 floats from position 0; the rewind keeps the next put from overflowing
		 // and starts GL at the first vertex.
		 positionVertexBuffer.put(positionVertexCoords);
		 positionVertexBuffer.position(0);
	 }
	 
	public void draw(float[] mvpMatrix){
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
		GLES20.glUniform4fv(mColorHandle, 1, colorVertexCoords, 0);
		
		//get handle to shape's transformation matrix
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        //pass the projection and view transformation to the shader
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
		
        // Width 2 applies to the strip draws below.
        GLES20.glLineWidth(2.0f);
		//draw each line strip
		for(int i=0; i < numOfLines ; i++){
			
			// One call per strip, starting at vertex i*4. A single GL_LINE_STRIP over all 24
			// points would join the end of each strip to the start of the next.
			GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, i * numOfPointsToDrawLine, numOfPointsToDrawLine);
		}
		
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		
	     
	}
	
	public void releaseVertexBuffer(){
		
		positionVertexBuffer.clear();
		// After this, updatePositionVertexCoords throws NullPointerException.
		positionVertexBuffer = null;
	
	}
}
