package com.velnevel.fishhunter.sonarV2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Draws one textured weed quad per grid cell that holds a weed, with room for width*height quads.
 * Each quad has four corners of x,y,z in the order top right, bottom right, bottom left, top left,
 * as the renderer writes them, and all quads share the weed texture on unit 3.
 */
public class ScanPanelV3DBottomWeedDraw {
	private final static int POSITION_COMPNENT_COUNT = 3; // x,y,z 3 float
	private final static int WEED_POSITION_COMPNENT_COUNT = 4 * POSITION_COMPNENT_COUNT;
	private final static int TEXTURE_COMPNENT_COUNT = 2;
	private final int width, height;
	private int mProgram;
	private int mPositionHandle;
	private int mMVPMatrixHandle;
	private int mTextureQuadHandle;
	private int mTextureUnitHandle;
	private int textureHandleId;
	private final VertexBufferObject vertexBufferObject, textureBufferObject;
	private IndexBufferObject indexBufferObject;

	public ScanPanelV3DBottomWeedDraw(int w, int h, Bitmap weedBitmap) {
		width = w;
		height = h;
		textureHandleId = loadTextureToOpenGL(weedBitmap);
		vertexBufferObject = new VertexBufferObject(new float[width * height * WEED_POSITION_COMPNENT_COUNT]);
		textureBufferObject = new VertexBufferObject(generateTextureCoordsArray(width * height));
		indexBufferObject = new IndexBufferObject(createIndexData(width * height));

		String vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithTexture.glsl");
		String fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithTexture.glsl");
		int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
		mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);
	}

	/**
	 * numOfWeeds is a number of quads, six indices each. It must not exceed the quad count last
	 * given to updateMapGrid or the constructor.
	 */
	public void draw(float[] mMvpMatrix, int numOfWeeds) {
		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
		bindData(mProgram);
		vertexBufferObject.bindBuffer();
		textureBufferObject.bindBuffer();
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMvpMatrix, 0);
		mTextureUnitHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
		GLES20.glUniform1i(mTextureUnitHandle, 3);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject.getBufferId());
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, numOfWeeds * 6, GLES20.GL_UNSIGNED_SHORT, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		// Unbinds the texture so later draws don't sample the weed image by accident.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		vertexBufferObject.unBindBuffer();
		textureBufferObject.unBindBuffer();
	}

	private void bindData(int mPrgmID) {
		mPositionHandle = GLES20.glGetAttribLocation(mPrgmID, "a_Position");
		vertexBufferObject.setVertexAttributePointer(0, mPositionHandle, POSITION_COMPNENT_COUNT, 0);
		mTextureQuadHandle = GLES20.glGetAttribLocation(mPrgmID, "a_TextureCoordinates");
		textureBufferObject.setVertexAttributePointer(0, mTextureQuadHandle, TEXTURE_COMPNENT_COUNT, 0);
	}

	/**
	 * posArray must fit width*height*12 floats. A count of zero or less keeps the previous texture
	 * coordinates and indices; a count above width*height is capped at it.
	 */
	public void updateMapGrid(float[] posArray, int numOfWeeds) {
		vertexBufferObject.updateBufferData(posArray);
		if (numOfWeeds > 0) {
			int reportedNumOfWeeds = Math.min(numOfWeeds, width * height);
			textureBufferObject.updateBufferData(generateTextureCoordsArray(reportedNumOfWeeds));
			indexBufferObject.updateBufferData(createIndexData(reportedNumOfWeeds));
		}
	}

	/**
	 * (1,0), (1,1), (0,1), (0,0) for the top right, bottom right, bottom left and top left corners,
	 * so the top of the weed bitmap sits at the weed's top.
	 */
	private float[] generateTextureCoordsArray(int size) {
		int index = 0;
		float[] vertices = new float[size * 4 * 2];
		for (int i = 0; i < size; i++) {
			vertices[index++] = 1.0f;
			vertices[index++] = 0.0f;
			vertices[index++] = 1.0f;
			vertices[index++] = 1.0f;
			vertices[index++] = 0.0f;
			vertices[index++] = 1.0f;
			vertices[index++] = 0.0f;
			vertices[index++] = 0.0f;
		}
		return vertices;
	}

	/**
	 * Two triangles per quad of four vertices starting at j*4, split along the top right to bottom
	 * left diagonal.
	 */
	private short[] createIndexData(int size) {
		int i = 0;
		short[] shortNums = new short[size * 6];
		for (int j = 0; j < size; j++) {
			shortNums[i++] = (short) (j * 4);
			shortNums[i++] = (short) (j * 4 + 2);
			shortNums[i++] = (short) (j * 4 + 1);
			shortNums[i++] = (short) (j * 4);
			shortNums[i++] = (short) (j * 4 + 3);
			shortNums[i++] = (short) (j * 4 + 2);
		}
		return shortNums;
	}

	/**
	 * Returns 0 when GL made no texture or the bitmap is unusable.
	 */
	private int loadTextureToOpenGL(Bitmap b) {
		int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		if (textureHandle[0] == 0) {
			return 0;
		}
		if (b == null || b.isRecycled()) {
			GLES20.glDeleteTextures(1, textureHandle, 0);
			return 0;
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		return textureHandle[0];
	}
}
