/*
 * Draws a square textured with a 400x400 bitmap of eight distance labels placed around a circle.
 * The step between labels depends on ping_mode and AppInstanceData.isMetric. The constructor draws
 * and uploads that bitmap to texture unit 2, fills direct buffers for corners, texture coordinates
 * and indices, and links the texture shader program, so it must run on the thread holding the
 * current GL context. draw renders the square with the caller's matrix, and updateRulerTexture
 * redraws the labels for a new ping_mode into the same texture.
 */
package com.velnevel.fishhunter.sonarV2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velnevel.fishhunter.data.AppInstanceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

public class ScanPanelV3FlasherRulerDraw {

    private final int mProgram;

    private final static int COORDS_PER_POSITION_VERTEX = 3;// Number of coordinates per vertex in this array
    private final static int COORDS_PER_TEXTURE_QUAD_VERTEX = 2;

    private static final int BYTES_PER_FLOAT = 4;
    private static final int BYTES_PER_SHORT = 2;

    //triangle vertex stride   float--->4 is bytes  of  float
    private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT;
    /**
     * Byte distance between consecutive UV pairs, 2 floats × 4 = 8, next to the 3 × 4 = 12 byte
     * stride of XYZ positions above.
     */
    private static int textureVertexStride = COORDS_PER_TEXTURE_QUAD_VERTEX * BYTES_PER_FLOAT;

    private int mMVPMatrixHandle;
    // Use to access and set the view transformation
    private int mTextureUnitHandle;
    private int mPositionHandle;
    private int mTextureCoordinateHandle;
    /**
     * Texture name from loadTextureToOpenGL, or 0 if it could not be made; updateRulerTexture
     * rewrites the pixels of this same texture.
     */
    private int textureHandleId;

    private String vertexShaderCode;
    private String fragmentShaderCode;

    /**
     * Unit square centred on the origin at z = -1; its size and place on screen come from the
     * matrix passed to draw.
     */
    private static float positionVertexArray[] = {
            // Order of coordinates: X, Y, Z
            0.5f,  0.5f, -1.0f,   // top right
            0.5f,  -0.5f, -1.0f,   // bottom right
            -0.5f, -0.5f, -1.0f,   // bottom left
            -0.5f, 0.5f, -1.0f    // top left
    };

    // 左下角为 0 点，不是图片0，
    private static float textureQuadArray[] = {
            1.0f, 0.0f,     // top right
            1.0f, 1.0f,     // bottom right
            0.0f, 1.0f,     // bottom left
            0.0f, 0.0f};    // top left

    /**
     * Two triangles split along the top-right/bottom-left diagonal, which together cover the
     * square.
     */
    private static short drawListArray[] = {0, 2, 1, 0, 3, 2}; // order to draw vertices
    private FloatBuffer positionVertexBuffer;
    private FloatBuffer textureVertexBuffer;
    private ShortBuffer drawListBuffer;

    public ScanPanelV3FlasherRulerDraw(int ping_mode) {
        textureHandleId = loadTextureToOpenGL(ping_mode);

        // initialize vertex byte buffer for shape positionVertexCoords
        ByteBuffer theRutterBuffer = ByteBuffer.allocateDirect(positionVertexArray.length * BYTES_PER_FLOAT);
        theRutterBuffer.order(ByteOrder.nativeOrder());
        positionVertexBuffer = theRutterBuffer.asFloatBuffer();
        positionVertexBuffer.put(positionVertexArray);
        // put leaves the position after the last float, so it is rewound for glVertexAttribPointer
        // to read from the start; the same is done for the other two buffers.
        positionVertexBuffer.position(0);

        ByteBuffer byteBufferTexture = ByteBuffer.allocateDirect(textureQuadArray.length * BYTES_PER_FLOAT);
        byteBufferTexture.order(ByteOrder.nativeOrder());
        textureVertexBuffer = byteBufferTexture.asFloatBuffer();
        textureVertexBuffer.put(textureQuadArray);
        textureVertexBuffer.position(0);

        // initialize byte buffer for the draw list
        ByteBuffer drawListByte = ByteBuffer.allocateDirect(drawListArray.length * BYTES_PER_SHORT);
        drawListByte.order(ByteOrder.nativeOrder());
        drawListBuffer = drawListByte.asShortBuffer();
        drawListBuffer.put(drawListArray);
        drawListBuffer.position(0);
        // prepare shaders and OpenGL program
        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithTexture.glsl");
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithTexture.glsl");
        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);
    }

    /**
     * Binds no texture itself: it points the sampler at unit 2 and relies on the texture bound
     * there by loadTextureToOpenGL.
     */
    public void draw(float[] mvpMatrix) {
        // Add program to OpenGL environment
        GLES20.glUseProgram(mProgram);

        // get handle to vertex shader's a_Position member
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
        GLES20.glEnableVertexAttribArray(mPositionHandle); // 通道接受voxel 顶点数据，
        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_POSITION_VERTEX, GLES20.GL_FLOAT, false,
                positionVertexStride, positionVertexBuffer);

        // 一般来说，有了顶点数据，需要绘制的时候，先设置顶点数据，再设置纹理数据，  顶点数据和纹理坐标数据有顺序
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TextureCoordinates");
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle); // 通道接受纹理数据
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, COORDS_PER_TEXTURE_QUAD_VERTEX,
                GLES20.GL_FLOAT, false, textureVertexStride, textureVertexBuffer);

        // get handle to shape's transformation matrix
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        // The value 2 passed below must match GL_TEXTURE2 in loadTextureToOpenGL, or a different
        // texture is sampled.
        mTextureUnitHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
        // Set the sampler to texture unit 2 where we have saved the bitmap.
        GLES20.glUniform1i(mTextureUnitHandle, 2);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListArray.length,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    /**
     * Returns 0 if no texture name was generated, or if the bitmap is null or recycled, in which
     * case the new name is deleted first.
     */
    private int loadTextureToOpenGL(int ping_mode) {

        Bitmap bitmap = generateTickBitmap(ping_mode);

        final int[] textureId = new int[1];
        GLES20.glGenTextures(1, textureId, 0);
        if (textureId[0] == 0) {
            return 0;
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
            // grid texture
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // WRAP
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            // texImage2D has copied the pixels into GL, so the bitmap can be freed here.
            bitmap.recycle();
        } else {
            GLES20.glDeleteTextures(1, textureId, 0);
            return 0;
        }
        return textureId[0];
    }

    /**
     * Labels show 0, r, 2r … 7r. Metric uses r = 10 × (ping_mode + 1) / 8 with one decimal,
     * otherwise r = 33 × (ping_mode + 1) / 8 with none. Metric ping_mode 1 gives r = 2.5 and
     * labels 0.0 … 17.5; non-metric ping_mode 7 gives r = 33 and labels 0 … 231.
     */
    private Bitmap generateTickBitmap(int ping_mode) {
        String tem;
        float radio;

        // eight tick labels around the ruler
        if (AppInstanceData.isMetric) {
            radio = 10f * (ping_mode + 1);
            radio = radio / 8f;
            tem = "%.1f";
        } else {
            radio = 33f * (ping_mode + 1);
            radio = radio / 8f;

            tem = "%.0f";
        }

        // zoom is fixed at 1, so the coordinates below act as written, including the two labels
        // that omit it.
        float zoom = 1f;
        float[] radios = new float[8];
        for (int i = 0; i < 8; i++) {
            float _radio = radio * i;
            radios[i] = _radio;
        }
        // Create an empty, mutable bitmap
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.RGB_565);
        // get a canvas to paint over the bitmap
        Canvas canvas = new Canvas(bitmap);

        // Labels run clockwise from index 0 at the top, (200, 70), to index 4 at the bottom, (200,
        // 350), around the canvas centre (200, 200). Each x is the text's midpoint because of the
        // centre alignment. Locale.ENGLISH keeps a '.' as the decimal mark.
        Paint textPaint = new Paint();
        textPaint.setTextSize(26 * zoom);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(2);

        // Paint.Style中有3个枚举值，它们分别为
        // FILL（填空） FILL_AND_STROKE（填空并画边）STROKE（画边）
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // 设定划笔颜色
        textPaint.setARGB(255, 255, 255, 255);

        // 对应北方，顶部
        canvas.drawText(String.format(Locale.ENGLISH, tem, radios[0]), 200 , 70 * zoom, textPaint);
        // 右上方
        canvas.drawText(String.format(Locale.ENGLISH, tem, radios[1]), 320* zoom , 100* zoom, textPaint);
        // 右侧
        canvas.drawText(String.format(Locale.ENGLISH, tem, radios[2]), 360* zoom , 190* zoom, textPaint);
        // 右下方
        canvas.drawText(String.format(Locale.ENGLISH, tem, radios[3]), 320* zoom , 320* zoom, textPaint);
        // 底部线上,北方的对面
        canvas.drawText(String.format(Locale.ENGLISH, tem, radios[4]), 200, 350, textPaint);
        // 底部，左下方
        canvas.drawText(String.format(Locale.ENGLISH, tem, radios[5]), 80* zoom , 320* zoom, textPaint);
        // 左侧
        canvas.drawText(String.format(Locale.ENGLISH, tem, radios[6]), 40* zoom, 190* zoom, textPaint);
        // 左上方
        canvas.drawText(String.format(Locale.ENGLISH, tem, radios[7]), 80* zoom , 100* zoom, textPaint);

        return bitmap;
    }


    /**
     * texSubImage2D overwrites the pixels without reallocating, so the new bitmap must keep the
     * first upload's size and config, which generateTickBitmap always does.
     */
    public void updateRulerTexture(int ping_mode) {
        Bitmap bitmap_0 = generateTickBitmap(ping_mode);
        //  把之前加载的纹理，参数相同，再设置一遍
        int[] textureId = new int[1];
        textureId[0] = textureHandleId;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
        // Android 提供的更加快捷的工具类 -- 把 Bitmap对象拷贝到OpenGL
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D,0,0,0,bitmap_0);

        bitmap_0.recycle();
    }

    /**
     * Clears and drops the three client-side buffers, so it belongs after the last draw.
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
