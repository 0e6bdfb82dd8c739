/*
 * Draws a batch of textured quads, one per grid cell, each showing the whole of a single texture
 * held on unit 3. The constructor sizes position, texture-coordinate and index buffers for
 * gridWidth × gridHeight quads of four corners each, creates the texture and links the shader
 * program, all of which need a current GL context. updateMapGrid replaces the corner positions
 * and, given a count, rebuilds matching coordinate and index data; updateWeedViewBitmap supplies
 * the image. draw renders the number of quads it is told, which must not exceed the count last
 * given to updateMapGrid or, before that, the constructor's cell count.
 */
package com.velnevel.fishhunter.sonarV2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class ScanPanelV3DBottomContourMapDepthPinsDraw {
    private static final int POSITION_COMPNENT_COUNT = 3;
    private static final int TEXTURE_COMPNENT_COUNT = 2; // 文理坐标的分量数量
    /**
     * Four corners of three floats each, 12 floats per quad.
     */
    private static final int PIN_POSITION_COMPNENT_COUNT = POSITION_COMPNENT_COUNT * 4;

    private final int width;
    private final int height;
    private final float[] pinsVertices;
    /**
     * Static yet reassigned by each constructor call, so it holds the coordinates built by the
     * most recent instance.
     */
    private static float[] textureQuadArray; //纹理坐标，和显示方位有关

    private int mMVPMatrixHandle,mPositionHandle,mTextureQuadHandle;
    private int mTextureUnitHandle;// 纹理参数handle

    private int textureHandleId; // 用来渲染大地形图的纹理
    private final short[] indexVertices;
    private final VertexBufferObject vertexBufferObject;
    private final VertexBufferObject textureBufferObject;
    private final IndexBufferObject indexBufferObject;
    private final String vertexShaderCode, fragmentShaderCode; //顶点着色器Code 。片段着色器Code
    private final int mProgram;

    // Pin Array
    public ScanPanelV3DBottomContourMapDepthPinsDraw(int gridWidth, int gridHeight) {
        this.width = gridWidth;
        this.height = gridHeight;

        // Starts as all zeros; real corner positions arrive through updateMapGrid.
        pinsVertices = new float[gridWidth * gridHeight * PIN_POSITION_COMPNENT_COUNT]; // 地形网格中点数×每个pin需要的顶点数
        textureQuadArray = generateTextureCoordsArray(gridWidth * gridHeight); // 纹理在 X 轴上的范围从0变化到1，在Y轴上的范围也从0变化到1
        textureHandleId = loadTextureToOpenGL(); // 为渲染地形图加载纹理
        indexVertices = createIndexData(gridWidth * gridHeight);

        vertexBufferObject = new VertexBufferObject(pinsVertices); // 绑定VBO
        textureBufferObject = new VertexBufferObject(textureQuadArray);
        indexBufferObject = new IndexBufferObject(indexVertices);

        vertexShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("VertexShaderWithTexture.glsl"); //顶点着色器Code
        fragmentShaderCode = ScanPanelV3GLRenderer.loadFromAssetsFile("FragmentShaderWithTexture.glsl");//片段着色器Code，带有纹理
        int vertexShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = ScanPanelV3GLRenderer.loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
    }

    /**
     * surfaceGridCount quads at 6 indices each are drawn from the start of the index buffer, e.g.
     * 10 quads read 60 indices.
     */
    public void draw(float[] mvpMatrix, int surfaceGridCount) {
        GLES20.glUseProgram(mProgram); // 将程序加入到OpenGL ES2.0环境

        // 绑定纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);

        bindData(mProgram);

        vertexBufferObject.bindBuffer();
        textureBufferObject.bindBuffer();

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        mTextureUnitHandle = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");
        // Unit 3 matches GL_TEXTURE3 above and in loadTextureToOpenGL.
        GLES20.glUniform1i(mTextureUnitHandle, 3);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject.getBufferId());
        // 画PIN，需要6个点来画2个三角形
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, surfaceGridCount * 6, GLES20.GL_UNSIGNED_SHORT, 0);
        // Unbinding the element buffer and texture afterwards keeps them from staying bound for
        // other draws.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        vertexBufferObject.unBindBuffer();
        textureBufferObject.unBindBuffer();
    }

    public void bindData(int program) {
        // Bind Attributes
        mPositionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        vertexBufferObject.setVertexAttributePointer(0,
                mPositionHandle,
                POSITION_COMPNENT_COUNT,
                0);

        mTextureQuadHandle = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
        textureBufferObject.setVertexAttributePointer(0,
                mTextureQuadHandle,
                TEXTURE_COMPNENT_COUNT,
                0);
    }

    /**
     * newVertices needs 12 floats per quad, with corners in the order top-left, bottom-left,
     * bottom-right, top-right to line up with the texture coordinates. A null array keeps the
     * previous positions; a count of zero or less keeps the previous coordinate and index data.
     */
    public void updateMapGrid(float[] newVertices, int surfaceGridCount) {
        // 初始化顶点坐标数组
        if (newVertices != null) {
            vertexBufferObject.updateBufferData(newVertices);
        }

        if (surfaceGridCount > 0) {
            // 初始化纹理顶点坐标数组
            textureBufferObject.updateBufferData(generateTextureCoordsArray(surfaceGridCount));

            // 初始化顶点渲染顺序
            indexBufferObject.updateBufferData(createIndexData(surfaceGridCount));
        }
    }

    /**
     * Every quad gets the same full-texture mapping, 8 floats: (0,0), (0,1), (1,1), (1,0).
     */
    private float[] generateTextureCoordsArray(int surfaceGridCount) {
        float[] textureCoordsArray = new float[surfaceGridCount * 8]; //纹理顶点数组
        int posi = 0;
        for (int index = 0; index < surfaceGridCount; index ++) {
            textureCoordsArray[posi++] = 0f;  textureCoordsArray[posi++] = 0f; // top left
            textureCoordsArray[posi++] = 0f;  textureCoordsArray[posi++] = 1f; // bottom left
            textureCoordsArray[posi++] = 1f;  textureCoordsArray[posi++] = 1f; // bottom right
            textureCoordsArray[posi++] = 1f;  textureCoordsArray[posi++] = 0f; // top right
        }

        return textureCoordsArray;
    }

    /**
     * Pin n owns vertices 4n to 4n+3 and uses them in the order 0,1,2 then 0,2,3. Example for pin
     * 2: 8, 9, 10, 8, 10, 11.
     */
    private short[] createIndexData(int surfaceGridCount) {
        // Indices are stored as short but drawn as GL_UNSIGNED_SHORT, so values above 32767 wrap
        // negative in Java yet are read back correctly; the limit is index 65535, i.e. 16384
        // quads.
        final short[] indexData = new short[surfaceGridCount * 6];
        // 画2个三角形，共需要6个点
        int index = 0;
        for (int row = 0; row < surfaceGridCount; row ++) {
            // Write index
            indexData[index ++] = (short) (row * 4 + 0); //第1个三角形
            indexData[index ++] = (short) (row * 4 + 1);
            indexData[index ++] = (short) (row * 4 + 2);
            indexData[index ++] = (short) (row * 4 + 0); //第2个三角形
            indexData[index ++] = (short) (row * 4 + 2);
            indexData[index ++] = (short) (row * 4 + 3);
        }

        return indexData;
    }

    private int loadTextureToOpenGL() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1,textures,0);
        // A zero name means no texture was generated, and 0 is returned as the handle.
        if (textures[0] == 0) {
            return 0;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    // update depth map bitmap
    public void updateWeedViewBitmap(Bitmap weedBitmap) {
        // 地形图
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
        // The bind uses whichever texture unit is currently active; the bitmap is not recycled
        // here, so it stays the caller's to manage.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, weedBitmap, 0);
    }

    /**
     * draw depends on these three buffers, so it must not run after this; the texture and program
     * are kept.
     */
    public void releaseVertexBuffer() {
        vertexBufferObject.releaseAndDeleteBuffer();
        textureBufferObject.releaseAndDeleteBuffer();
        indexBufferObject.releaseAndDeleteBuffer();
    }
}
