package com.velnevel.fishhunter.sonarV2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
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
 * Draws the fish bitmap as a textured quad and can redraw that bitmap with a depth label. The
 * constructor and every GL method call GLES20, so they must run on the thread that holds the
 * current GL context.
 */
public class ScanPanelV3FishDraw {
    private static final int COORDS_PER_TEXTURE_QUAD_VERTEX = 2;
    private final int mProgram;

    //texture id
    private int textureHandleId;

    /**
     * This only sizes the position buffer and is never copied into it. The quad has zero area
     * until updatePositionVertexCoords supplies 12 floats (4 vertices × xyz).
     */
    private float[] positionVertexArray = {
             //position x, y, z for first vertex
             1.0f,  1.0f,  0.0f,
             //position for second vertex
             1.0f, -1.0f,  0.0f,
              //position for third vertex
            -1.0f, -1.0f,  0.0f,
             //position fourth vertex
            -1.0f,  1.0f,  0.0f, //top left
    };
    private FloatBuffer positionVertexBuffer;

    //texture fish picture coordinate
    private float[] textureQuadArray = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
    };

    /**
     * Texture pair i belongs to position vertex i. drawListArray indexes both buffers with the
     * same numbers, so reordering one array without the other remaps the image.
     */
    private FloatBuffer textureVertexBuffer;

    // order to draw vertices
    private short[] drawListArray = {0, 2, 1, // first triangle
                                    0, 3, 2}; //second triangle
    /**
     * Triangles 0-2-1 and 0-3-2 share the diagonal 0-2 and cover the quad with 6 indices. draw
     * passes that count to glDrawElements.
     */
    private ShortBuffer drawListBuffer;

    private Bitmap fishBitmap;


    // Bytes per float
    private static final int BYTES_PER_FLOAT = 4;

    // Bytes per short
    private static final int BYTES_PER_SHORT = 2;

    // Number of coordinates per vertex for position vertex
    private static final int COORDS_PER_POSITION_VERTEX = 3;

    // Stride between vertices for position vertex
    private static final int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT; // 12 bytes

    // Stride between vertices for texture vertex
    private static final int textureVertexStride = COORDS_PER_TEXTURE_QUAD_VERTEX * BYTES_PER_FLOAT; // 8 bytes

    ScanPanelV3FishDraw(Bitmap fishBitmap) {

        this.fishBitmap = fishBitmap;
        // This is 0 when the bitmap is null or recycled, and draw then binds texture 0.
        textureHandleId = loadTextureToOpenGL(fishBitmap);

        // initialize position vertex buffer (coordinates are supplied later via updatePositionVertexCoords)

        ByteBuffer positionVertexBB = ByteBuffer.allocateDirect(
                // # of vertex coordinate values * 4 bytes per float
                positionVertexArray.length * BYTES_PER_FLOAT);

        // use the device hardware's native byte order
        positionVertexBB.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        positionVertexBuffer = positionVertexBB.asFloatBuffer();
        positionVertexBuffer.position(0);

        //initialize the texture buffer
        ByteBuffer textureVertexBB = ByteBuffer.allocateDirect(
                                                textureQuadArray.length * BYTES_PER_FLOAT);
        textureVertexBB.order(ByteOrder.nativeOrder());

        //create a floating point buffer from ByteBuffer
        textureVertexBuffer = textureVertexBB.asFloatBuffer();
        textureVertexBuffer.put(textureQuadArray);
        textureVertexBuffer.position(0);


        // initialize the short buffer
        ByteBuffer drawListBB = ByteBuffer.allocateDirect(
                drawListArray.length * BYTES_PER_SHORT);
        drawListBB.order(ByteOrder.nativeOrder());
        drawListBuffer = drawListBB.asShortBuffer();
        drawListBuffer.put(drawListArray);
        drawListBuffer.position(0);

        // setup shaders and create gl program
        String vertexShader = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithTexture.glsl");
        String fragShader = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithTexture.glsl");

        int vertexHandle = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER,
                                                vertexShader);
        int fragmentHandle = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER,
                                            fragShader);

        //Handler gl program to handler position, texture coordinates, and texture images
        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexHandle, fragmentHandle);
    }

    public void draw(float[] mvpMatrix) {
        // Add program to OpenGL ES environment
        GLES20.glUseProgram(mProgram);

        // set the active texture unit to texture unit 1
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

        //Bind the texture to this unit
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);

        //pass position coordinate to shader attribute a_Position
        int mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_POSITION_VERTEX,
        GLES20.GL_FLOAT, false, positionVertexStride, positionVertexBuffer);

        //pass texture coordinate to shader attribute a_TextureCoordinates
        int mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TextureCoordinates");
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, COORDS_PER_TEXTURE_QUAD_VERTEX,
            GLES20.GL_FLOAT, false, textureVertexStride, textureVertexBuffer);

        // Pass the projection and view transformation to the shader
        //mMVPMatrix store projection and view transform
        int mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        // Tell the mTextureUnit shader uniform variable to use texture unit 1
        // hook up the texture to the texture unit, pass texture unit 1 to the shader
        // => pass the texture unit to what the shader variable would interpret as integer
        int mTextureUnitHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
        // This must equal the unit chosen by glActiveTexture(GL_TEXTURE1) above, or the shader
        // samples whatever is bound on the other unit.
        GLES20.glUniform1i(mTextureUnitHandle, 1);


        // Draw the triangle
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListArray.length,
                    GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        // Disable vertex arrays
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    /**
     * Returns the GL texture name. It returns 0 when no name was generated or the bitmap is null
     * or recycled; glGenTextures never hands out 0, so 0 marks failure.
     */
    private int loadTextureToOpenGL(Bitmap bitmap_src) {
        int[] textureHandle = new int[1];

        //Generate a texture name
        GLES20.glGenTextures(1, textureHandle, 0);

        // if generate texture name successfully
        if (textureHandle[0] != 0) {
            //bitmap missing or already recycled
            if ((bitmap_src == null) || bitmap_src.isRecycled()) {
                //delete the texture name just generated
                GLES20.glDeleteTextures(1, textureHandle, 0);
                return 0;
            }


            // set the active texture unit to texture unit 1.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            //bind it to the generated texture name just made, one texture in one time
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle
                    [0]); //meaning texture

            //these two attribute must be presented
            //Set filtering when OPENGL need shrink or expand the sprite/or texture
            //Note, bilinear is for pixel rendering of smooth
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, // shrink the sprite
                    GLES20.GL_LINEAR); //GL_NEAREST, GL_LINEAR .... pixelate or make it smooth
            // The default minification filter expects mipmaps, and none are generated here.
            // Without GL_LINEAR on both filters the texture is incomplete and samples as black.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR); //GL_LINEAR,  GL_NEAREST .... pixelate or make it smooth

            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap_src, 0); //GL_TEXTURE_2D sprite bitmap
            // Note: following two line are for border texture only, for safety
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, //how sprite repeat (y)
                    GLES20.GL_CLAMP_TO_EDGE);
            // OpenGL ES 2.0 samples non-power-of-two textures only when both wrap modes are
            // CLAMP_TO_EDGE, so bitmaps of any size stay usable.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, //how sprite repeat (x)
                    GLES20.GL_CLAMP_TO_EDGE);

        } //end of 'if generate a texture name successfully'

        return textureHandle[0];


    }

    /**
     * Redraws the depth label onto a fresh copy of the fish image and overwrites the existing
     * texture in place. Nothing happens when the source bitmap has been recycled.
     */
    void updateFishViewBitmap(float maxDepth) {
        Bitmap depth_bitmap = generateFishWithDepthBitmap(maxDepth);
        if (depth_bitmap != null){
            //bind the existing fish texture and replace its pixels
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId
                    ); //meaning texture

            // The copy has the source bitmap's size and config, so at offset 0,0 it exactly fills
            // the level-0 image that texImage2D allocated.
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0,0, depth_bitmap); //GL_TEXTURE_2D sprite bitmap
            // GL holds its own copy of the pixels after the upload, so the temporary bitmap is
            // freed at once.
            depth_bitmap.recycle();
        }

    }

    /**
     * Returns a new bitmap with the depth printed on it, or null if fishBitmap was recycled, and
     * the caller must recycle it. maxDepth is in meters and becomes feet when the app is not
     * metric.
     */
    private Bitmap generateFishWithDepthBitmap(float maxDepth) {
        float dispDepth = maxDepth;

        if (!AppInstanceData.isMetric) dispDepth = NewCommonFunctions.convertMetersToFeet(maxDepth);

        if (fishBitmap.isRecycled()) return null;

        // Canvas can draw only into a mutable bitmap, hence the mutable copy. fishBitmap stays
        // untouched, so each update starts from the clean image.
        Bitmap bm = fishBitmap.copy(fishBitmap.getConfig(), true);

        // Need to convert Bitmap to Canvas so we can draw text and other graphics over it
        Canvas canvas = new Canvas(bm);

        // Set up parameters to draw
        Paint textPaint = new Paint(); // Text paint - black outlined text
        textPaint.setTextSize(20);
        textPaint.setAntiAlias(true);
        textPaint.setARGB(0xff, 0x00, 0x00, 0x00);
        textPaint.setStrokeWidth(2);
        textPaint.setStyle(Paint.Style.STROKE);

        // Locale.ENGLISH keeps a period as the decimal mark on every device. Metric shows one
        // decimal (12.34 → "12.3") and feet none (40.6 → "41"). Text starts at x = width/6 + 1
        // with its baseline at height/2 + 5, so a 120×60 bitmap gives (21, 35).
        if (AppInstanceData.isMetric)
            canvas.drawText(String.format(Locale.ENGLISH, "%.1f", dispDepth), canvas.getWidth()/6f +1, canvas.getHeight()/2f + 5f, textPaint);
        else
            canvas.drawText(String.format(Locale.ENGLISH, "%.0f", dispDepth), canvas.getWidth()/6f +1, canvas.getHeight()/2f + 5f, textPaint);


        return bm;

    }

    public  void updatePositionVertexCoords(float[] postion_vertex_coords) {
        if (postion_vertex_coords != null) {
            if (postion_vertex_coords.length <= positionVertexArray.length * BYTES_PER_FLOAT) {
                // Writing starts at index 0 because position is reset after every put. A shorter
                // array leaves the old trailing values in place.
                positionVertexBuffer.put(postion_vertex_coords);
                positionVertexBuffer.position(0);
            }
        }
    }

    /**
     * After this the buffers are null, and draw or updatePositionVertexCoords throws
     * NullPointerException.
     */
    public void releaseVertexBuffer() {
        positionVertexBuffer.clear();
        positionVertexBuffer = null;
        textureVertexBuffer.clear();
        textureVertexBuffer = null;
        drawListBuffer.clear();
        drawListBuffer = null;
    }

}
