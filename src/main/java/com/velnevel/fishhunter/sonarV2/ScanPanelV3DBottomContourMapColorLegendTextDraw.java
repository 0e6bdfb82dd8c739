/*
 * Draws a depth-legend text strip: a fixed quad textured with a bitmap of evenly spaced depth
 * labels. The constructor creates the texture on unit 6, packs the quad corners, texture
 * coordinates and indices into direct native-order buffers and builds the shader program, so it
 * must run on the thread that owns the GL context. The texture holds no image until
 * updateRulerTextBitmap uploads one, so that call has to come before the first draw and again
 * whenever the depth range changes. releaseVertexBuffer drops the three buffers that draw reads.
 */
package com.velnevel.fishhunter.sonarV2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

public class ScanPanelV3DBottomContourMapColorLegendTextDraw {
    private static final int BYTES_PER_FLOAT = 4;
    private static final int BYTES_PER_SHORT = 2;
    private static final int COORDS_PER_POSITION_VERTEX = 3; // 一个顶点分量数
    private static final int COORDS_PER_TEXTURE_QUAD_VERTEX = 2; // 纹理对应顶点分量数
    private static int positionVertexStride = COORDS_PER_POSITION_VERTEX * BYTES_PER_FLOAT; // 一个顶点所占空间
    private static int textureVertexStride = COORDS_PER_TEXTURE_QUAD_VERTEX * BYTES_PER_FLOAT;

    private final int mProgram;
    private FloatBuffer positionVertexBuffer; //缓冲区
    private FloatBuffer textureVertexBuffer;
    private ShortBuffer drawListBuffer;

    private int mPositionHandle;
    private int mMVPMatrixHandle;// 变换矩阵
    private int mTextureCoordinateHandle;
    private int mTextureUnitHandle;// 纹理参数handle

    /**
     * Four corners of three floats each, forming a flat strip from x -0.93 to -0.36 and y 0.82 to
     * 0.9, all at z = 1, before the MVP matrix is applied.
     */
    private static float[] positionVertexArray = {
            -0.36F, 0.9F, 1.0f,   // top right
            -0.36F, 0.82F, 1.0f, //  bottom right
            -0.93F, 0.82F, 1.0f, //  bottom left
            -0.93F, 0.9F, 1.0f};  // top left

    /**
     * v = 0 is the top row of the uploaded bitmap, so the top corners get v = 0 and the text
     * appears upright; u = 1 on the right corners keeps it from being mirrored.
     */
    private static float[] textureQuadArray = { //纹理顶点数组
            1f,  0.0f,   // top right
            1f,  1.0f, // bottom right
            0.0f,  1.0f, //// bottom left
            0.0f, 0.0f, // top left
    };

    /**
     * Two triangles sharing the top-right to bottom-left diagonal: (top right, bottom left, bottom
     * right) and (top right, top left, bottom left), as indices into the four corners above.
     */
    private static short drawListArray[] = {0, 2, 1, 0, 3, 2}; // order to draw vertices

    private int textureHandleId;
    private String vertexShaderCode, fragmentShaderCode;

    public ScanPanelV3DBottomContourMapColorLegendTextDraw() {
        // Creating the texture binds it on unit 6, the same unit draw uses.
        textureHandleId = loadTextureToOpenGL();
        // 初始化顶点坐标数组
        ByteBuffer bb = ByteBuffer.allocateDirect(positionVertexArray.length * BYTES_PER_FLOAT);
        bb.order(ByteOrder.nativeOrder()); // 用本地硬件设备的字节次序
        positionVertexBuffer = bb.asFloatBuffer(); //从字节缓冲区创建浮点缓冲区
        // put advances the position past the data, which is why each buffer is rewound to 0
        // afterwards; GL reads from the current position.
        positionVertexBuffer.put(positionVertexArray); // 向缓冲区中放入顶点坐标
        ((Buffer) positionVertexBuffer).position(0); // 设置缓冲区起始位置
        // 初始化纹理顶点坐标数组
        ByteBuffer bbTexture = ByteBuffer.allocateDirect(textureQuadArray.length * BYTES_PER_FLOAT);
        bbTexture.order(ByteOrder.nativeOrder());
        textureVertexBuffer = bbTexture.asFloatBuffer();
        textureVertexBuffer.put(textureQuadArray);
        ((Buffer) textureVertexBuffer).position(0);
        // 初始化顶点渲染顺序
        ByteBuffer dlb = ByteBuffer.allocateDirect(drawListArray.length * BYTES_PER_SHORT);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawListArray);
        ((Buffer) drawListBuffer).position(0);

        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithTexture.glsl"); //顶点着色器Code
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithTexture.glsl");//片段着色器Code，带有纹理
        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        mProgram = ScanPanelV3GLRenderer.createProgramAndLinked(vertexShader, fragmentShader);
    }

    public void draw(float[] mvpMatrix) {
        GLES20.glUseProgram(mProgram); // 将程序加入到OpenGL ES2.0环境
        // 绑定纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        // Unit 6 here must match the value 6 given to u_TextureUnit below; changing one without
        // the other makes the shader sample a different texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);

        // 获取顶点着色器的a_Position成员句柄
        // 启用三角形顶点的句柄
        // 准备三角坐标数据
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        // The stride equals one vertex's size, 12 bytes for positions and 8 for texture
        // coordinates, the same as tightly packed data.
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_POSITION_VERTEX, GLES20.GL_FLOAT, false, positionVertexStride, positionVertexBuffer);
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TextureCoordinates");
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, COORDS_PER_TEXTURE_QUAD_VERTEX, GLES20.GL_FLOAT, false, textureVertexStride, textureVertexBuffer);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        mTextureUnitHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
        GLES20.glUniform1i(mTextureUnitHandle, 6);

        // 第一个表示绘制类型，第二个表示绘制数量，第三个表示索引值的类型，第四个表示索引数据
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawListArray.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);//使用glDrawElements代替glDrawArrays
        // Disabling both attribute arrays afterwards keeps their enabled state from carrying into
        // later draws that use other attribute data.
        GLES20.glDisableVertexAttribArray(mPositionHandle);//禁用顶点数组
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    private int loadTextureToOpenGL() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1,textures,0);
        // A zero name means glGenTextures gave no texture; 0 is returned, and later binds of it
        // use the default texture.
        if (textures[0] == 0) {
            return 0;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textures[0]);
        // Linear filtering without mipmaps, and edge clamping so border texels do not blend with
        // the opposite side.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * The label count is chosen from the raw range before any feet conversion: a span of 5 or less
     * gives 3 labels, otherwise 5, running from max down to min in equal steps. Example, metric,
     * min 2 and max 12: span 10 gives 5 labels with step 2.5, i.e. 12, 9.5, 7, 4.5, 2. Equal min
     * and max give step 0 and identical labels; size - 1 is at least 2, so there is no division by
     * zero.
     */
    private Bitmap generateRulerBitmap(float minText, float maxText) {
        float minValueForTextShown = minText;
        float maxValueForTextShown = maxText;
        float levelRuler = maxValueForTextShown - minValueForTextShown;
        boolean smallSize = (levelRuler <= 5f) ? true : false;
        String numberFormat;
        // Metric labels keep one decimal; feet labels are converted first and shown as whole
        // numbers.
        if (AppInstanceData.isMetric) { // if want to use Meters
            numberFormat = "%.1f";
        } else { // if want to use feet
            minValueForTextShown = NewCommonFunctions.convertMetersToFeet(minValueForTextShown);
            maxValueForTextShown = NewCommonFunctions.convertMetersToFeet(maxValueForTextShown);
            numberFormat = "%.0f";
        }

        int size = smallSize ? 3 : 5; // 用几个刻度？
        float stepValue = (maxValueForTextShown - minValueForTextShown) / (float)(size - 1);
        float[] labels = new float[size];
        for (int i = 0; i < size; i++) {
            labels[i] = maxValueForTextShown - i * stepValue;
        }

        Bitmap bitmap = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTextSize(16F); // in pixels
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setARGB(0xff, 0xff, 0xff, 0xff); // white
        paint.setStrokeWidth(2.0f);
        paint.setStyle(Paint.Style.FILL_AND_STROKE); // 填充并描边

        canvas.drawColor(0, PorterDuff.Mode.CLEAR); // 背景是透明的

        // Label i is centred at 183 minus an even share of a span that grows as the text gets
        // shorter (165 for values of 100 or more, 168 for 10 or more, 171 below), so the largest
        // value sits at x = 183 and the smallest near x 12 to 18; baseline y = 20 / 2 + 5 = 15. In
        // the example above, 12 lands at 183 and 9.5 at 183 - 171 / 4 = 140.25. Locale.ENGLISH
        // keeps '.' as the decimal separator.
        for (int i = 0; i < size; i++) {
            if (labels[i] >= 100) {
                canvas.drawText(String.format(Locale.ENGLISH,"%.0f",labels[i]), 183 - (165 / (size - 1.0f)) * i, canvas.getHeight() / 2 + 5, paint); // 对于⼤于100的刻度，不显示⼩数
            } else if (labels[i] >= 10) {
                canvas.drawText(String.format(Locale.ENGLISH,numberFormat,labels[i]), 183 - (168 / (size - 1.0f)) * i, canvas.getHeight() / 2 + 5, paint);
            } else {
                canvas.drawText(String.format(Locale.ENGLISH,numberFormat,labels[i]), 183 - (171 / (size - 1.0f)) * i, canvas.getHeight() / 2 + 5, paint);
            }
        }

        return bitmap;
    }

    /**
     * The bind acts on whichever texture unit is active at the time, not necessarily unit 6.
     * Recycling right after the upload is possible because texImage2D has already copied the
     * pixels into the GL texture.
     */
    public void updateRulerTextBitmap(float minDepthText, float maxDepthText) {
        // 生成标尺上面的刻度值，并将其存到 textBitmap
        Bitmap textBitmap = generateRulerBitmap(minDepthText, maxDepthText);// 生成测深标尺 bitmap
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textBitmap, 0);// 将bitamp加载到纹理中
        textBitmap.recycle();
    }

    /**
     * draw reads these buffers, so it must not be called after this; the texture and program are
     * left in place.
     */
    public void releaseVertexBuffer() {
        ((Buffer) positionVertexBuffer).clear();
        positionVertexBuffer = null;
        ((Buffer) textureVertexBuffer).clear();
        textureVertexBuffer = null;
        ((Buffer) drawListBuffer).clear();
        drawListBuffer = null;
    }
}
