/*
 * Draws the ruler's number labels as one textured quad. Labels are painted with Android Canvas
 * into a transparent bitmap, uploaded into a GL texture, and mapped onto four vertices. The
 * constructor fills the fixed texture-coordinate and index buffers and creates the texture object.
 * updatePositionVertexCoords places the quad, updateRulerTextBitmap repaints and uploads the
 * labels, and draw renders two triangles that sample texture unit 6. A type code shapes both
 * sides: type 0 is a wide strip, while other types use tall bitmaps whose long axis the quad lays
 * along x.
 */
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

public class ScanPanelV3DBottomContourMapFrontRulerTextDraw {

	
	/**
	 * Only its length (12 floats = 4 vertices × 3) is used, to size the direct buffer; positions
	 * are written straight into positionVertexBuffer.
	 */
	private static float[] positionVertexArray = new float[12];
	
	private FloatBuffer positionVertexBuffer;
	
	/**
	 * Per-vertex (s,t) for v0..v3, in the same corner order that updatePositionVertexCoords writes
	 * its positions.
	 */
	private static float[] textureQuadArray={
		1.0f,0.0f,
		1.0f,1.0f,
		0.0f,1.0f,
		0.0f,0.0f
	};
	
	//draw list of the two triangles forming the quad
	private static short[] drawListArray = { 
		0, 2, 1, 0, 3, 2 	
	};
	
	private FloatBuffer textureVertexBuffer;
	 
	/**
	 * Six indices forming triangles (0,2,1) and (0,3,2), which share the diagonal from vertex 0 to
	 * vertex 2.
	 */
	private ShortBuffer drawListBuffer;
	
	private String vertexShaderCode;
	
	private String fragmentShaderCode;
	
	private final int mProgram;
	
	private static final int BYTES_PER_FLOAT = 4;
	
	private static final int BYTES_PER_SHORT = 2;
	
	private static final int COORDS_PER_POSITION_VERTEX = 3;
	
	private static final int COORDS_PER_TEXTURE_QUAD_VERTEX = 2;
	
	private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT;
	
	/**
	 * 8 bytes per texture coordinate pair, against 12 per position.
	 */
	private static int textureVertexStride = COORDS_PER_TEXTURE_QUAD_VERTEX * BYTES_PER_FLOAT;
	
	//handle position
	private int mPositionHandle;
	
	private int mTextureCoordinateHandle;
	
	//matrix variable
    private int mMVPMatrixHandle;
    
    private int mTextureUnitHandle;
	
    //texture identifier!
    private int textureHandleId;
    
	/**
	 * Creates the texture with direct GL calls, so it needs a current GL context. The texture has
	 * no image until updateRulerTextBitmap uploads one.
	 */
	public ScanPanelV3DBottomContourMapFrontRulerTextDraw(){
		
		ByteBuffer bb = ByteBuffer.allocateDirect(
                positionVertexArray.length * BYTES_PER_FLOAT);
        bb.order(ByteOrder.nativeOrder());

        positionVertexBuffer = bb.asFloatBuffer();
        
        ByteBuffer bb2 = ByteBuffer.allocateDirect(
                textureQuadArray.length * BYTES_PER_FLOAT);
        bb2.order(ByteOrder.nativeOrder());

        textureVertexBuffer = bb2.asFloatBuffer();
        textureVertexBuffer.put(textureQuadArray);
        // Texture coordinates never change, so they are filled and rewound once here.
        textureVertexBuffer.position(0);
        
        // prepare shape draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 2 bytes per short)
        drawListArray.length * BYTES_PER_SHORT);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawListArray);
        drawListBuffer.position(0);
        
        // A 0 here means no texture was generated, and draw would then bind texture name 0.
        textureHandleId = loadTextureToOpenGL();
        
        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithTexture.glsl");
		
		fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithTexture.glsl");
		
		int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		
		int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
		
		mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);
		
	}
	
	public void draw(float[] mvpMatrix) {
		
		
		GLES20.glUseProgram(mProgram);
	    
		// Unit 6 must match the value that u_TextureUnit receives below.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
		
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
	    
	    //tell OpenGL where to find the vertex position data
	    GLES20.glEnableVertexAttribArray(mPositionHandle);
	    //prepare coordinate data for point
	    GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_POSITION_VERTEX,
	    		GLES20.GL_FLOAT, false, positionVertexStride, positionVertexBuffer);
	    
	  //texture
	    mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TextureCoordinates");
	  //enable just like enable the point
	  GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
	  
	  //prepare texture data for point
	  GLES20.glVertexAttribPointer(mTextureCoordinateHandle, COORDS_PER_TEXTURE_QUAD_VERTEX,
			  GLES20.GL_FLOAT, false, textureVertexStride, textureVertexBuffer);
	  
	  mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
	  //pass the projection and view transformation to the shader
	  GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
	  
	  // use texture unit 6
	  mTextureUnitHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
      // Points the sampler at GL_TEXTURE6, where the labels texture was bound above.
      GLES20.glUniform1i(mTextureUnitHandle, 6);
      
	  //draw square 
	  GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListArray.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
	  GLES20.glDisableVertexAttribArray(mPositionHandle);
	  GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	}
	
	private int loadTextureToOpenGL(){
		
		//holds the texture id generated by OpenGL
		int[] textureHandle = new int[1];
		
		//generate one texture
		GLES20.glGenTextures(1, textureHandle, 0);
		
		//0 means no texture was generated
		if(textureHandle[0]==0){
			
			// Returns GL's reserved no-texture name.
			return 0;
		}
		
		//select texture unit 6 for texture manipulation
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		
		//specify which texture to manipulate
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
		
		//set default texture filters
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, 
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		
		// Linear filtering without mipmaps: the default mipmapped minification filter would leave
		// a texture with no mipmap levels incomplete.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, 
				GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		
		// set Texture wrapping parameters
		// Clamping to edges
		  GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		  // OpenGL ES 2.0 requires clamp-to-edge for non-power-of-two textures such as 400×40 or
		  // 40×400.
		  GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		  
		  // Release buffers
		  GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		  
		  //return the texture id
		  return textureHandle[0];
		
	}
	
	
	public void updatePositionVertexCoords(int type, float translateZ){
		
		
		
		// The quad's height level, 0.05 below translateZ in the second coordinate.
		float top = translateZ - 0.05f;
		
		// topY and fRight bound depth for types 1 and 2 (1.1 to 1.3). aUp and aRight slope the
		// default quad 0.2 down and out to depth 1.05.
		float topY = 1.1f, bottomY = -1.1f, fRight = 1.3000001f, aRight = 1.05f, aUp = top - 0.2f;
		
		float[] array;
		
		// Type 1 is a flat quad spanning x -1.1..1.1 and depth 1.1..1.3. The bitmap's t axis runs
		// from x=1.1 (t=0) to x=-1.1 (t=1), and s=1 lies at depth 1.3.
		if(type == 1){
			
			array = new float[]{
				topY, top , fRight , bottomY, top , fRight, bottomY , top , topY, topY, top , topY
			};
		
		}else if(type == 2){
		
			// Type 2 covers the same area with both axes flipped: t=0 at x=-1.1, and s=1 at depth
			// 1.1.
			array = new float[]{
				bottomY, top , topY , topY, top , topY, topY , top , fRight, bottomY, top , fRight
			};
			
		}else{
			
			// Any other type: a sloped strip from depth 1.0 at height top to depth 1.05 at
			// top-0.2. s runs along x (0 at -1.1, 1 at 1.1) and t runs down the slope.
			array = new float[]{
					topY, top , 1.0f , topY, aUp , aRight, bottomY , aUp , aRight, bottomY, top , 1.0f
			};
		}
		
		// Writes all 12 floats from position 0, then rewinds for the attribute pointer.
		positionVertexBuffer.put(array);
		positionVertexBuffer.position(0);
			
	}
	
	private Bitmap generateRulerBitmap(int type, float distance){
		
		// Spacing 2d/6 gives labels d, 2d/3, d/3, 0, d/3, 2d/3, d, mirrored about the center. For
		// d=3 that is 3, 2, 1, 0, 1, 2, 3.
		float interval = 2* distance  / 6.0f;
		
		float[] distributeNumber = new float[7];
		
		for(int i=0; i<7; i++){
			
			if(i < 4){
			
				distributeNumber[i] = distance - i * interval;
			
			}else{
			
				distributeNumber[i] = i * interval - distance ;
			
			}
			
		}
		
		String unitString = "";
		
		if(AppInstanceData.isMetric){
			
			unitString = "%.1f";
			
		}else{
			
			// Imperial mode redoes the spread in feet and prints whole numbers, replacing the
			// meter values computed above.
			distance = NewCommonFunctions.convertMetersToFeet(distance);
			
			interval = 2* distance  / 6.0f;
			
			for(int i=0; i<7; i++){
				
				if(i < 4){
				
					distributeNumber[i] = distance - i * interval;
				}else{
				
					distributeNumber[i] = i * interval - distance;
				}
			}
			unitString = "%.0f";
		}
		Bitmap.Config conf; 
		
		int width = 400; 
		int height = 400; 
		
		// Type 0 is a 400×40 horizontal strip and any other type a 40×400 vertical one. ARGB_8888
		// keeps alpha, so the cleared background stays transparent.
		if(type == 0){
			
			conf = Bitmap.Config.ARGB_8888; 
			
			height = 40;
			
		}else{
			
			conf = Bitmap.Config.ARGB_8888; 
			
			width = 40;
			
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, conf);
	    Canvas canvas = new Canvas(bitmap);
	    
	    Paint textPaint = new Paint();
	    //set antialias
	    textPaint.setTextSize(18);
	    textPaint.setAntiAlias(true);
	    textPaint.setARGB(0xFF,0xFF,0xFF,0xFF);
	    textPaint.setTextAlign(Paint.Align.CENTER);
	    textPaint.setStrokeWidth(2f);
	    // STROKE draws outlined glyphs with a 2 px line instead of filled ones.
	    textPaint.setStyle(Paint.Style.STROKE);
	    
	    // CLEAR zeroes every pixel, alpha included.
	    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	    // Label center x in vertical bitmaps: 22 px, or 14 for type 2.
	    int offsetX = 22;
	    if(type == 2){
	    	
	    	offsetX = 14;
	    }
	    
		// Labels are 60.833332 px apart, so seven span 365 px. Horizontally they run from x=18 to
		// 383 at y=25; vertically from y=378 up to 13, with label 0 at the bottom. All three
		// magnitude branches pass the same position and format.
		for(int i=0; i<7; i++){
		
			if(type == 0){
				
				if(distributeNumber[i] >= 100f){
					
					// Locale.ENGLISH fixes '.' as the decimal separator whatever the device
					// locale.
					canvas.drawText(String.format(Locale.ENGLISH, unitString, distributeNumber[i]), 18 + i * 60.833332f , canvas.getHeight()/2 + 5, textPaint);
			    
				}else if(distributeNumber[i] >= 10f){
					
					canvas.drawText(String.format(Locale.ENGLISH, unitString, distributeNumber[i]), 18 + i * 60.833332f , canvas.getHeight()/2 + 5, textPaint);
			    
				}else{
				
					canvas.drawText(String.format(Locale.ENGLISH, unitString, distributeNumber[i]), 18 + i * 60.833332f , canvas.getHeight()/2 + 5, textPaint);
					
				}
			}else{
				
				if(distributeNumber[i] >= 100f){
					
					canvas.drawText(String.format(Locale.ENGLISH, unitString, distributeNumber[i]), offsetX , 378 - i * 60.833332f, textPaint);
				}else if(distributeNumber[i] >= 10f){
					
					canvas.drawText(String.format(Locale.ENGLISH, unitString, distributeNumber[i]), offsetX , 378 - i * 60.833332f, textPaint);
				}else{
					
					canvas.drawText(String.format(Locale.ENGLISH, unitString, distributeNumber[i]), offsetX , 378 - i * 60.833332f, textPaint);
				}
			}
	    
		}
		return bitmap;
		
	}
	
	public void updateRulerTextBitmap(int index, float height){
		
		// height stays in meters; generateRulerBitmap converts to feet for imperial units
		
		// tan of 10 degrees
		float rightedges = (float) (Math.tan(0.17453292519943295) * height);
		
		// The result is the half-span of the labels. For height 20, tan 10° ≈ 0.1763 gives 3.53,
		// which metric mode labels 3.5, 2.4, 1.2, 0.0, 1.2, 2.4, 3.5.
		Bitmap rulerTextBitmap = generateRulerBitmap(index, rightedges);
		
		// Binds on whichever unit is active and needs a current GL context. The upload targets the
		// texture object, which draw then binds on unit 6.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
		
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, rulerTextBitmap, 0);
		
		// texImage2D copies the pixels into GL, so the bitmap can be recycled right away.
		rulerTextBitmap.recycle();
	}
	
	public void releaseVertexBuffer(){
		
		// After this, updatePositionVertexCoords throws NullPointerException.
		positionVertexBuffer.clear();
		positionVertexBuffer = null;
		
		textureVertexBuffer.clear();
		textureVertexBuffer = null;
		
		drawListBuffer.clear();
		drawListBuffer = null;
	}
	
}
