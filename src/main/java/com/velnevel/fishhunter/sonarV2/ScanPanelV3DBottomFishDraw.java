/*
 * Draws fish markers as textured quads on the 3D bottom view. The constructor uploads the fish
 * icon as a texture, preallocates position, texture-coordinate and index buffers for up to w*h
 * quads, and links a textured shader program. updateMapGrid then supplies quad corner positions
 * and rebuilds matching coordinates and indices, updateFishViewBitmap redraws the icon with a
 * depth label, and draw renders the first quads with the matrix it is given. The constructor, draw
 * and updateFishViewBitmap call OpenGL ES directly, so they need a current GL context on the
 * calling thread.
 */
package com.velnevel.fishhunter.sonarV2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class ScanPanelV3DBottomFishDraw {
	private final static int POSITION_COMPNENT_COUNT = 3; // x,y,z 3 float
	/**
	 * Each fish is a quad of four corners, so one fish takes 4 * 3 = 12 position floats.
	 */
	private final static int FISH_POSITION_COMPNENT_COUNT = 4 * POSITION_COMPNENT_COUNT;
	private final static int TEXTURE_COMPNENT_COUNT = 2;
	private final int width, height;
	private float[] fishesVertices;
	/**
	 * Static, so building a new instance replaces this array for all instances; it holds 8 floats
	 * per quad.
	 */
	private static float[] textureQuadArray;
	private int mProgram;
	private int mPositionHandle;
	private int mMVPMatrixHandle;
	private int mTextureQuadHandle;
	private int mTextureUnitHandle;
	private int textureHandleId;
	private Bitmap fishBitmap;
	private short[] indexVertices;
	private final VertexBufferObject vertexBufferObject, textureBufferObject;
	private IndexBufferObject indexBufferObject;
	private String vertexShaderWithTextureCoordinatesLight;
	private String fragmentShaderWithTextureCoorindatesLight;
	public ScanPanelV3DBottomFishDraw(int w, int h, Bitmap fishIcon) {
		fishBitmap = fishIcon;
		width = w;
		height = h;
		// Capacity is width*height quads; for example 10 by 5 gives 50 quads and 600 floats, all
		// zero until updateMapGrid sends real positions.
		fishesVertices = new float[width*height * FISH_POSITION_COMPNENT_COUNT];
		textureQuadArray = generateTextureCoordsArray(width*height);
		// A result of 0 means the icon was not uploaded, either because no texture name was
		// generated or because the bitmap was null or recycled.
		textureHandleId = loadTextureToOpenGL(fishBitmap);
		indexVertices = createIndexData(width*height);
		vertexBufferObject = new VertexBufferObject(fishesVertices);
		textureBufferObject = new VertexBufferObject(textureQuadArray);
		indexBufferObject = new IndexBufferObject(indexVertices);

		vertexShaderWithTextureCoordinatesLight = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithTexture.glsl");
		fragmentShaderWithTextureCoorindatesLight = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithTexture.glsl");
		int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderWithTextureCoordinatesLight);
		int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderWithTextureCoorindatesLight);
		mProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
		GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
		GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
		GLES20.glLinkProgram(mProgram);                  // creates OpenGL ES program executables
	}
	public void draw(float[] mMvpMatrix, int vertexCount) {
		GLES20.glUseProgram(mProgram);
		// Unit 1 is selected here and the sampler uniform below is set to 1 to match; changing one
		// without the other samples the wrong unit.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
		bindData(mProgram);
		vertexBufferObject.bindBuffer();
		textureBufferObject.bindBuffer();
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMvpMatrix, 0);
		mTextureUnitHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
		GLES20.glUniform1i(mTextureUnitHandle, 1);
		// indexBinding
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject.getBufferId());
		// vertexCount counts quads, not vertices: each quad has six indices, so 3 fish draw 18
		// indices, and it must not exceed the quad count of the last index upload.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, vertexCount*6, GLES20.GL_UNSIGNED_SHORT, 0);
		// Unbinding the index buffer and texture keeps them from affecting later draw calls on the
		// same context.
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		vertexBufferObject.unBindBuffer();
		textureBufferObject.unBindBuffer();
	}
	public void bindData(int mPrgmID)
	{
		// Attribute locations are looked up by name on every call; positions use three floats per
		// vertex and texture coordinates two.
		mPositionHandle = GLES20.glGetAttribLocation(mPrgmID, "a_Position");
		vertexBufferObject.setVertexAttributePointer(
				0,
				mPositionHandle,
				POSITION_COMPNENT_COUNT,
				0);
		mTextureQuadHandle = GLES20.glGetAttribLocation(mPrgmID, "a_TextureCoordinates");
		textureBufferObject.setVertexAttributePointer(
				0,
				mTextureQuadHandle,
				TEXTURE_COMPNENT_COUNT,
				0);
	}
	public void updateMapGrid(float[] posArray, int numberOfElements) {
		if (posArray != null) {
			vertexBufferObject.updateBufferData(posArray);
		}
		// When numberOfElements is zero or negative only the positions change, and the previous
		// coordinates and indices stay in use.
		if (numberOfElements > 0) {
			textureBufferObject.updateBufferData(generateTextureCoordsArray(numberOfElements));
			indexBufferObject.updateBufferData(createIndexData(numberOfElements));
		}
	}
	private float[] generateTextureCoordsArray(int size) {
		int index = 0;
		float[] vertices = new float[size * 4 * 2];
		// Each quad's corners get (0,0), (0,1), (1,1), (1,0) in that order, so the position data
		// must list its four corners in the same order.
		for (int i = 0; i < size; i++) {
			vertices[index++] = 0.0f;
			vertices[index++] = 0.0f;
			vertices[index++] = 0.0f;
			vertices[index++] = 1.0f;
			vertices[index++] = 1.0f;
			vertices[index++] = 1.0f;
			vertices[index++] = 1.0f;
			vertices[index++] = 0.0f;
		}
		return vertices;
	}
	private short[] createIndexData(int size) {
		int i = 0;
		short[] shortNums = new short[size * 6];
		for (int j = 0; j < size; j++) {
			// two triangles per quad of four vertices starting at j*4
			shortNums[i ++] = (short)(j * 4 + 0);
			shortNums[i ++] = (short)(j * 4 + 2);
			shortNums[i ++] = (short)(j * 4 + 1);
			shortNums[i ++] = (short)(j * 4 + 0);
			shortNums[i ++] = (short)(j * 4 + 3);
			shortNums[i ++] = (short)(j * 4 + 2);
		}
		return shortNums;
	}
	private int loadTextureToOpenGL(Bitmap b) {
		int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		if (textureHandle[0] == 0) {
			return 0;
		}
		if (b == null || b.isRecycled()) {
			// The generated name is deleted so that a missing bitmap leaves no unused texture
			// behind.
			GLES20.glDeleteTextures(1, textureHandle, 0);
			return 0;
		}
		// This leaves the new texture bound on unit 1, the same unit draw uses.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);      // Select our texture
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Uploads the bitmap at level 0 only; the linear filters set above need no mipmaps.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
		GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		return textureHandle[0];
	}
	private Bitmap generateFishWithDepthBitmap(float depth) {
		String metric_ft;
		// Depth arrives in meters and is converted to feet only for imperial display.
		if (!AppInstanceData.isMetric) {
			depth = NewCommonFunctions.convertMetersToFeet(depth);
			metric_ft = " ft";
		} else {
			metric_ft = " m";
		}
		// The copy is mutable, so the label is drawn on it without altering the icon kept in
		// fishBitmap.
		Bitmap bitmap = fishBitmap.copy(fishBitmap.getConfig(), true);
		Canvas canvas  = new Canvas(bitmap);
		Paint fishDepthPaint = new Paint();
		fishDepthPaint.setTextSize(16);
		fishDepthPaint.setAntiAlias(true);
		fishDepthPaint.setARGB(0xff, 0x00, 0x00, 0x00);
		fishDepthPaint.setStrokeWidth(2);
		fishDepthPaint.setStyle(Paint.Style.STROKE);

		// The English locale keeps a dot as the decimal mark; for example 3.24 in metric prints
		// "3.2 m", and on a 64-pixel square icon the text starts at x 10 with its baseline at y
		// 37.
		canvas.drawText(String.format(Locale.ENGLISH, "%.1f", depth) + metric_ft,
				canvas.getWidth()/6,
				canvas.getHeight()/2+5,
				fishDepthPaint);
		return bitmap;
	}
	public void updateFishViewBitmap(float depth) {
		Bitmap bitmap = generateFishWithDepthBitmap(depth);
		// No texture unit is activated here, so the texture is bound to whichever unit is
		// currently active.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
		// Overwrites texels from the top-left corner; the copy has the icon's size, the same size
		// the texture was created with, so it fits.
		GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
		// The texture now holds its own copy of the pixels, so the temporary bitmap is recycled at
		// once.
		bitmap.recycle();
	}

	public void releaseVertexBuffer(){
		vertexBufferObject.releaseAndDeleteBuffer();
		textureBufferObject.releaseAndDeleteBuffer();
		indexBufferObject.releaseAndDeleteBuffer();
	}
}
