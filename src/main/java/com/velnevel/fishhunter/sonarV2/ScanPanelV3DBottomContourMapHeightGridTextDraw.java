/*
 * Draws depth labels on a flat textured quad that floats over the 3D bottom map. The labels are
 * painted as text onto a 300x300 bitmap, which is uploaded into a texture on unit 6. The
 * constructor creates the empty texture, the vertex and index buffers and the shader program.
 * updatePositionVertexCoords places the quad at a height and picks one of three corner orders,
 * which turns the image in quarter turns; updateRulerTextBitmap refills the texture, and draw
 * renders the two triangles. Every method runs GL calls, so it needs the GL context current on the
 * calling thread, and the texture has no pixels until updateRulerTextBitmap has run once.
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

public class ScanPanelV3DBottomContourMapHeightGridTextDraw {
    private final int mProgram;
    private final static int COORDS_PER_POSITION_VERTEX = 3;
    private final static int COORDS_PER_TEXTURE_QUAD_VERTEX = 2;
    private final static int BYTES_PER_FLOAT = 4;
    private final static int BYTES_PER_SHORT = 2;
    private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT;
    private static int textureVertexStride = COORDS_PER_TEXTURE_QUAD_VERTEX * BYTES_PER_FLOAT;

    /**
     * Only sets the size and the zero start values of the position buffer; the real corners come
     * from updatePositionVertexCoords. Being static, it is shared by all instances, but each
     * instance copies it into its own buffer.
     */
    private static float positionVertexArray[] = new float[4 * COORDS_PER_POSITION_VERTEX];
    /**
     * Texture coordinates for vertices 0 to 3 in order, so whichever corner
     * updatePositionVertexCoords writes first gets (1,0), and so on; a new corner order therefore
     * rotates the label image.
     */
    private static float textureQuadArray []=  {
            1.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };
    /**
     * Two triangles that share the 0-2 diagonal, so six indices cover the whole quad.
     */
    private static short drawListArray[] = {// triangles
            0,2,1,
            0,3,2,
    };
    private FloatBuffer positionVertexBuffer;
    private FloatBuffer textureVertexBuffer;
    private ShortBuffer drawListBuffer;
    /**
     * Texture name from loadTextureToOpenGL, or 0 if glGenTextures gave none.
     */
    private int textureHandleId;

    private int mPositionHandle;
    private int mTextureCoordinateHandle;
    private int mMVPMatrixHandle;
    private int mTextureUnitHandle;
    private String vertexShaderCode;
    private String fragmentShaderCode;

    public ScanPanelV3DBottomContourMapHeightGridTextDraw() {
        textureHandleId = loadTextureToOpenGL();

        // The buffers are direct and in native byte order because glVertexAttribPointer and
        // glDrawElements read them from native memory.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(positionVertexArray.length * BYTES_PER_FLOAT);
        byteBuffer.order(ByteOrder.nativeOrder());
        positionVertexBuffer = byteBuffer.asFloatBuffer();
        positionVertexBuffer.put(positionVertexArray);
        positionVertexBuffer.position(0);

        ByteBuffer texturebuf = ByteBuffer.allocateDirect(textureQuadArray.length * BYTES_PER_FLOAT);
        texturebuf.order(ByteOrder.nativeOrder());
        textureVertexBuffer = texturebuf.asFloatBuffer();
        textureVertexBuffer.put(textureQuadArray);
        textureVertexBuffer.position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(drawListArray.length * BYTES_PER_SHORT);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawListArray);
        drawListBuffer.position(0);

        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithTexture.glsl");
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithTexture.glsl");
        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode),
                ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode));
    }

    /**
     * Expects updatePositionVertexCoords and updateRulerTextBitmap to have run first; before that
     * all four corners are zero and nothing visible is drawn. Attribute and uniform locations are
     * looked up again on each call.
     */
    public void draw(float[] mvpMatrix) {
        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_POSITION_VERTEX, GLES20.GL_FLOAT, false, positionVertexStride, positionVertexBuffer);

        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TextureCoordinates");
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, COORDS_PER_TEXTURE_QUAD_VERTEX, GLES20.GL_FLOAT, false, textureVertexStride, textureVertexBuffer);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        // The sampler gets 6 to match GL_TEXTURE6 chosen above; changing one without the other
        // samples the wrong unit.
        mTextureUnitHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
        GLES20.glUniform1i(mTextureUnitHandle, 6);

        // Reads six unsigned-short indices straight from drawListBuffer, which must still be at
        // position 0.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListArray.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    /**
     * Creates an empty texture with linear filtering and clamp-to-edge wrapping, then unbinds it;
     * the pixels come later from updateRulerTextBitmap.
     */
    private int loadTextureToOpenGL(){
        final int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);

        // When no texture name could be made, returns 0 and skips the parameter setup.
        if(textureHandle[0]==0){
            return 0;
        }
        //active and bindTexture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

        //filter
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        //wrap
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // unbind
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        return textureHandle[0];
    }

    /**
     * Writes a flat 2x2 square in x and z at height heightMeter + 0.01; for example, heightMeter 2
     * puts all four corners at y = 2.01. Mode 1 starts at corner (1,1), mode 2 at (-1,-1) and any
     * other mode at (1,-1). Because the texture coordinates stay fixed, each start corner turns
     * the image a quarter turn.
     */
    public void updatePositionVertexCoords(int displayMode, float heightMeter){
        float d = 0.01f;
        float newArray[] = null;
        switch (displayMode){
            case 1:
                newArray = new float[]{
                        1f, d+heightMeter, 1f,
                        -1f, d+heightMeter, 1f,
                        -1f, d+heightMeter, -1f,
                        1f, d+heightMeter, -1f,
                };
                break;
            case 2:
                newArray = new float[]{
                        -1f, d+heightMeter, -1f,
                        1f, d+heightMeter, -1f,
                        1f, d+heightMeter, 1f,
                        -1f, d+heightMeter, 1f,
                };
                break;
            default:
                newArray = new float[]{
                        1f, d+heightMeter, -1f,
                        1f, d+heightMeter, 1f,
                        -1f, d+heightMeter, 1f,
                        -1f, d+heightMeter, -1f,
                };
                break;
        }

        // put overwrites all twelve floats from the start, and position(0) rewinds so the next
        // draw reads from the first corner.
        positionVertexBuffer.put(newArray);
        positionVertexBuffer.position(0);
    }

    /**
     * Lays heightsMeters out as groups of three labels, depth = length/3 groups, on a transparent
     * 300x300 canvas. Values past the last full group are not drawn: the trailing ones in modes 0
     * and 1, and the leading ones in the other mode, which reads back to front. An empty array
     * draws nothing.
     */
    private Bitmap generateRulerBitmap(float heightsMeters[], int displayMode){
        int length = heightsMeters.length;
        int depth = length / 3;

        int desiredWidth = 300;
        int desiredHeight = 300;
        Bitmap bitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Mode 0 grid: columns 300/3.5 apart from x = 60, so labels sit near x = 60, 146 and 231.
        // With depth 4, rows are 75 apart from y = 300/6 = 50, giving 50, 125, 200 and 275.
        float deepWidth = canvas.getWidth()/3.5f;
        float deepHeight = canvas.getHeight()/(float)depth;
        float startX = canvas.getWidth()/5f;
        float startY = canvas.getHeight()/((depth-1)*2f);

        float feetArray[] = new float[length];
        // Values are converted to feet unless AppInstanceData.isMetric is set, and the suffix
        // follows the same flag.
        String unit = " m";
        for(int i=0; i<length; i++){
            if(AppInstanceData.isMetric==true){
                feetArray[i]= heightsMeters[i];
                unit = " m";
            }else{
                feetArray[i]= NewCommonFunctions.convertMetersToFeet(heightsMeters[i]);
                unit = " ft";
            }
        }

        Paint paint = new Paint();
        paint.setTextSize(20);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setARGB(255, 255, 255, 255);
        paint.setStrokeWidth(2);
        // STROKE style with width 2 draws the text as white outlines.
        paint.setStyle(Paint.Style.STROKE);
        // CLEAR wipes the bitmap to fully transparent, so only the labels show on the quad.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if(displayMode== 0) {
            for (int j = 0; j < depth; j++) {
                for (int i = 0; i < 3; i++) {
                    int pos = j * 3 + i;
                    float f = feetArray[pos];
                    // %.0f rounds to whole units, and Locale.ENGLISH keeps the number format the
                    // same in every device language.
                    canvas.drawText(String.format(Locale.ENGLISH, "%.0f", f) + unit,
                            i * deepWidth + startX,
                            j * deepHeight + startY,
                            paint);
                }
            }
        }else if(displayMode==1){
            // Modes 1 and 2 swap the axes: j picks a column and i climbs from the bottom. With
            // depth 4, columns are centred at x = 37.5, 112.5, 187.5 and 262.5, and rows sit at y
            // = 262.5, 162.5 and 62.5.
            float dw = canvas.getWidth()/(float)depth;
            float dh = canvas.getHeight()/(float)3;
            startX = canvas.getWidth()/(depth*2f);
            startY = desiredHeight - canvas.getHeight()/8f;
            for (int j = 0; j < depth; j++) {
                for (int i = 0; i < 3; i++) {
                    int pos = j * 3 + i;
                    float f = feetArray[pos];
                    canvas.drawText(String.format(Locale.ENGLISH, "%.0f", f) + unit,
                            j * dw + startX,
                            startY - i * dh,
                            paint);
                }
            }
        }else{
            float dw = canvas.getWidth()/(float)depth;
            float dh = canvas.getHeight()/(float)3;
            startX = canvas.getWidth()/(depth*2f);
            startY = desiredHeight - canvas.getHeight()/8f;
            for (int j = 0; j < depth; j++) {
                for (int i = 0; i < 3; i++) {
                    int pos = j * 3 + i;
                    // Same layout as mode 1 but indexed from the end, so the first label drawn is
                    // the last value.
                    float f = feetArray[length-pos-1];
                    canvas.drawText(String.format(Locale.ENGLISH, "%.0f", f) + unit,
                            j * dw + startX,
                            startY - i * dh,
                            paint);
                }
            }
        }

        return bitmap;
    }

    /**
     * Binds on whichever texture unit is active at the time, then uploads the bitmap as mip level
     * 0.
     */
    public void  updateRulerTextBitmap(float heightsMeters[], int displayMode) {
        Bitmap bitmap = generateRulerBitmap(heightsMeters, displayMode);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The bitmap can be recycled right away because texImage2D copies the pixels into GL.
        bitmap.recycle();
    }

    /**
     * After this, draw and updatePositionVertexCoords throw a NullPointerException; the texture
     * and program are not deleted.
     */
    public void releaseVertexBuffer(){
        positionVertexBuffer.clear();
        positionVertexBuffer = null;

        textureVertexBuffer.clear();
        textureVertexBuffer = null;

        drawListBuffer.clear();
        drawListBuffer = null;
    }
}
