package com.velnevel.fishhunter.sonarV2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

/**
 * Draws the distance labels of the two side rulers (ScanPanelV3DBottomContourMapRulerLayoutDraw)
 * as two textured quads, one at the left and one at the right max-depth edge, both showing the
 * same label bitmap. Its texture lives on unit 6. All methods issue GL calls and must run on the GL
 * thread. displayMode is the side view index: 0 front, 1 left, 2 right.
 */
public class ScanPanelV3DBottomContourMapRulerTextDraw {

	private static final int NUM_OF_PING_FOR_RULER = 10;

	/**
	 * Two quads of four corners of 3 coordinates.
	 */
	private static float[] positionVertexArray = new float[24];

	/**
	 * Both quads map the full texture, corners top right, bottom right, bottom left, top left.
	 */
	private static float[] textureQuadArray = {
		1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f,
		1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f
	};

	//draw list of the four triangles forming the two quads
	private static short[] drawListArray = {
		0, 2, 1, 0, 3, 2,
		4, 6, 5, 4, 7, 6
	};

	private FloatBuffer positionVertexBuffer;
	private FloatBuffer textureVertexBuffer;
	private ShortBuffer drawListBuffer;

	private final int mProgram;

	private static final int BYTES_PER_FLOAT = 4;
	private static final int BYTES_PER_SHORT = 2;
	private static final int COORDS_PER_POSITION_VERTEX = 3;
	private static final int COORDS_PER_TEXTURE_QUAD_VERTEX = 2;
	private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT;
	private static int textureVertexStride = COORDS_PER_TEXTURE_QUAD_VERTEX * BYTES_PER_FLOAT;

	private int mPositionHandle;
	private int mTextureCoordinateHandle;
	private int mMVPMatrixHandle;
	private int mTextureUnitHandle;

	//texture identifier!
	private int textureHandleId;

	public ScanPanelV3DBottomContourMapRulerTextDraw() {
		ByteBuffer bb = ByteBuffer.allocateDirect(positionVertexArray.length * BYTES_PER_FLOAT);
		bb.order(ByteOrder.nativeOrder());
		positionVertexBuffer = bb.asFloatBuffer();

		ByteBuffer bb2 = ByteBuffer.allocateDirect(textureQuadArray.length * BYTES_PER_FLOAT);
		bb2.order(ByteOrder.nativeOrder());
		textureVertexBuffer = bb2.asFloatBuffer();
		textureVertexBuffer.put(textureQuadArray);
		textureVertexBuffer.position(0);

		ByteBuffer dlb = ByteBuffer.allocateDirect(drawListArray.length * BYTES_PER_SHORT);
		dlb.order(ByteOrder.nativeOrder());
		drawListBuffer = dlb.asShortBuffer();
		drawListBuffer.put(drawListArray);
		drawListBuffer.position(0);

		textureHandleId = loadTextureToOpenGL();

		String vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithTexture.glsl");
		String fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithTexture.glsl");
		int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
		mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);
	}

	public void draw(float[] mvpMatrix) {
		GLES20.glUseProgram(mProgram);

		// This must be the same unit as the value 6 given to u_TextureUnit below.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);

		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_POSITION_VERTEX,
				GLES20.GL_FLOAT, false, positionVertexStride, positionVertexBuffer);

		mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TextureCoordinates");
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, COORDS_PER_TEXTURE_QUAD_VERTEX,
				GLES20.GL_FLOAT, false, textureVertexStride, textureVertexBuffer);

		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

		mTextureUnitHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
		GLES20.glUniform1i(mTextureUnitHandle, 6);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListArray.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	}

	/**
	 * Creates the texture on unit 6 with no image; updateRulerTextBitmap uploads the pixels.
	 * Returns 0 if GL generated no texture.
	 */
	private int loadTextureToOpenGL() {
		int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		if (textureHandle[0] == 0) {
			return 0;
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Non-power-of-two textures such as 400x40 need CLAMP_TO_EDGE on both axes.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return textureHandle[0];
	}

	/**
	 * Only y follows the max-depth coordinates of the left and right edges; x and z are fixed per
	 * side view to lay each quad beside its ruler.
	 */
	public void updatePositionVertexCoords(int displayMode, float bottomALeftMos, float bottomBRightMos) {
		float[] array;
		if (displayMode == 0) {
			array = new float[]{
				-1.4300001f, bottomALeftMos, -1.1f,
				-1.1f, bottomALeftMos, 1.1f,
				-1.3000001f, bottomALeftMos, 1.1f,
				-1.6300001f, bottomALeftMos, -1.1f,
				1.6600001f, bottomBRightMos, -1.1f,
				1.33f, bottomBRightMos, 1.1f,
				1.13f, bottomBRightMos, 1.1f,
				1.46f, bottomBRightMos, -1.1f
			};
		} else if (displayMode == 1) {
			array = new float[]{
				-1.1f, bottomALeftMos, 1.1f,
				-1.3f, bottomALeftMos - 0.1f, 1.1f,
				-1.3f, bottomALeftMos - 0.1f, -1.1f,
				-1.1f, bottomALeftMos, -1.1f,
				1.3f, bottomBRightMos + 0.1f, 1.1f,
				1.15f, bottomBRightMos, 1.1f,
				1.15f, bottomBRightMos, -1.1f,
				1.3f, bottomBRightMos + 0.1f, -1.1f
			};
		} else {
			array = new float[]{
				-1.3f, bottomALeftMos + 0.1f, -1.1f,
				-1.1f, bottomALeftMos, -1.1f,
				-1.1f, bottomALeftMos, 1.1f,
				-1.3f, bottomALeftMos + 0.1f, 1.1f,
				1.15f, bottomBRightMos, -1.1f,
				1.3f, bottomBRightMos - 0.1f, -1.1f,
				1.3f, bottomBRightMos - 0.1f, 1.1f,
				1.15f, bottomBRightMos, 1.1f
			};
		}
		// Rewinds so the next put does not overflow and GL reads from the first vertex.
		positionVertexBuffer.put(array);
		positionVertexBuffer.position(0);
	}

	/**
	 * Labels every second of the 11 ruler ticks from 0 to the distance covered (in meters, shown in
	 * feet unless metric). The left view lists them from the far end back to 0.
	 */
	private Bitmap generateRulerBitmap(float distance, int displayMode) {
		String unitString;
		if (AppInstanceData.isMetric) {
			unitString = "%.1f";
		} else {
			distance = NewCommonFunctions.convertMetersToFeet(distance);
			unitString = "%.0f";
		}
		float interval = distance / NUM_OF_PING_FOR_RULER;
		float[] distributeNumber = new float[NUM_OF_PING_FOR_RULER + 1];
		for (int i = 0; i <= NUM_OF_PING_FOR_RULER; i++) {
			distributeNumber[i] = (displayMode == 1 ? NUM_OF_PING_FOR_RULER - i : i) * interval;
		}

		// Front labels run vertically in a 40x400 bitmap, the side views use a 400x40 strip.
		Bitmap bitmap = displayMode == 0
				? Bitmap.createBitmap(40, 400, Bitmap.Config.ARGB_8888)
				: Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint textPaint = new Paint();
		textPaint.setTextSize(18);
		textPaint.setAntiAlias(true);
		textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStrokeWidth(2f);
		textPaint.setStyle(Paint.Style.STROKE);

		// Clearing to transparent leaves only the glyphs opaque.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		for (int i = 0; i <= NUM_OF_PING_FOR_RULER; i += 2) {
			// Values of 100 or more drop the decimals whatever the units.
			String label = String.format(Locale.ENGLISH, distributeNumber[i] >= 100f ? "%.0f" : unitString, distributeNumber[i]);
			if (displayMode == 0) {
				canvas.drawText(label, 16, 388 - i * 36.4f, textPaint);
			} else {
				canvas.drawText(label, 18 + i * 36.4f, canvas.getHeight() / 2 + 5, textPaint);
			}
		}
		return bitmap;
	}

	public void updateRulerTextBitmap(float distance, int displayMode) {
		Bitmap rulerTextBitmap = generateRulerBitmap(distance, displayMode);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, rulerTextBitmap, 0);
		// texImage2D has copied the pixels into GL, so the bitmap can be recycled right away.
		rulerTextBitmap.recycle();
	}
}
