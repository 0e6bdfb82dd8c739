/*
 * Draws a flat black strip under the trolling view as a triangle mesh of two vertex rows, each
 * arrayWidth vertices wide. The constructor fixes the index pattern once and links a uniform-color
 * shader program. updateMapGrid replaces the vertex positions, and draw renders every cell with
 * the given matrix, so only positions change after construction.
 */
package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

public class ScanPanelV3DBottomTrollingViewBottomDraw {
	private final static int POSITION_COMPNENT_COUNT = 3; // x,y,z 3 float
	private final static int COLOR_COMPNENT_COUNT = 4; // r,g,b,a 4 float
	private float[] heightmapVertices;
	/**
	 * Opaque black, passed to the shader's u_Color uniform on each draw.
	 */
	private final float[] colorVertices = {(float)0/255, (float)0/255, (float)0/255, 1};
	private short[] indexVertices;

	private final VertexBufferObject vertexBufferObject;
	private final IndexBufferObject indexBufferObject;
	private final String vertexShaderCode;
	private final String fragmentShaderCode;
	private final int arrayWidth, arrayHeight;
	private final int mProgram;

	private int mMVPMatrixHandle;
	private int mPositionHandle;
	private int mColorHandle;
	private final int numElements;
	private int indexObjectId = 0;
	public ScanPanelV3DBottomTrollingViewBottomDraw(int waterBedWidth) {
		arrayWidth = waterBedWidth;
		// Two rows make the strip one cell tall, so the mesh has arrayWidth - 1 cells.
		arrayHeight = 2; // two rows of vertices
		heightmapVertices = new float[arrayWidth*arrayHeight * POSITION_COMPNENT_COUNT];
		// numElements must be set before createIndexData, which sizes its array from it.
		numElements = calculateNumElements();
		indexVertices = createIndexData();
		vertexBufferObject = new VertexBufferObject(heightmapVertices);
		indexBufferObject = new IndexBufferObject(indexVertices);
		indexObjectId = indexBufferObject.getBufferId();
		vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithUniformColor.glsl");
		fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithUniformColor.glsl");
		int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
		mProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
		GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
		GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
		GLES20.glLinkProgram(mProgram);                  // creates OpenGL ES program executables
		// These local arrays are not used again once the buffers are built; new positions arrive
		// through updateMapGrid.
		heightmapVertices = null;
		indexVertices = null;
	}
	public void draw(float[] mMvpMatrix) {
		GLES20.glUseProgram(mProgram);
		bindData(mProgram);
		vertexBufferObject.bindBuffer();
		mColorHandle = GLES20.glGetUniformLocation(mProgram, "u_Color");
		GLES20.glUniform4fv(mColorHandle, 1, colorVertices, 0);
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMvpMatrix, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexObjectId);
		// All numElements indices are drawn on every call, covering the whole strip.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, numElements, GLES20.GL_UNSIGNED_SHORT, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		vertexBufferObject.unBindBuffer();
	}
	public void bindData(int mPrgmID)
	{
		mPositionHandle = GLES20.glGetAttribLocation(mPrgmID, "a_Position");
		vertexBufferObject.setVertexAttributePointer(
				0,
				mPositionHandle,
				POSITION_COMPNENT_COUNT,
				0);
	}
	private int calculateNumElements() {
		// For example a width of 100 gives 99 cells and 594 indices, and a width of 1 gives 0, so
		// nothing is drawn.
		return (arrayWidth - 1) * (arrayHeight - 1) * 2 * 3;
	}
	public void updateMapGrid(float[] vertices) {
		// A null array is ignored; otherwise it should hold x,y,z for arrayWidth vertices of the
		// first row followed by the second row, matching the indices.
		if (vertices != null) {
			vertexBufferObject.updateBufferData(vertices);
		}
	}
	/**
	 * Create the buffer of indices for the vertices, two triangles per grid cell.
	 */
	private short[] createIndexData() {
		int i = 0;
		short[] indices = new short[numElements];
		for (int y = 0; y < arrayHeight - 1; y++) {
			for (int x = 0; x < arrayWidth - 1; x++) {
				// For width 4 and cell x = 0 the two triangles are 0, 4, 1 and 1, 4, 5, sharing
				// the diagonal between vertices 1 and 4.
				indices[i ++] = (short)(y*arrayWidth + x);
				indices[i ++] = (short)((y+1)*arrayWidth + x);
				indices[i ++] = (short)(y*arrayWidth + x + 1);

				indices[i ++] = (short)(y*arrayWidth + x + 1);
				indices[i ++] = (short)((y+1)*arrayWidth + x);
				indices[i ++] = (short)((y+1)*arrayWidth + x + 1);
			}
		}
		return indices;
	}
	public void releaseVertexBuffer(){
		vertexBufferObject.releaseAndDeleteBuffer();
		indexBufferObject.releaseAndDeleteBuffer();
	}
}
