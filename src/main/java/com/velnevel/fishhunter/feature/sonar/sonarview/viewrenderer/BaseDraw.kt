/*
 * Base for the OpenGL ES 2.0 renderers in this package. It compiles the two shaders into a program
 * and, depending on TextureType, loads a bitmap texture, creates a texture without an image, or
 * uses handle 0 for no texture. A subclass draws by calling useProgram, then the bind helpers that
 * point shader attributes at its client-side buffers and set uniforms, then one draw helper. Last,
 * it disables the attribute locations the helpers returned. Construction and every call issue GL
 * commands, so they need a current GL context on the calling thread.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20
import android.opengl.GLES20.*
import com.velnevel.fishhunter.core.utils.COLOR_VERTEX_STRIDE
import com.velnevel.fishhunter.core.utils.COORDS_PER_COLOR_VERTEX
import com.velnevel.fishhunter.core.utils.COORDS_PER_POSITION_VERTEX
import com.velnevel.fishhunter.core.utils.COORDS_PER_TEXTURE_QUAD_VERTEX
import com.velnevel.fishhunter.core.utils.POSITION_VERTEX_STRIDE
import com.velnevel.fishhunter.core.utils.TEXTURE_VERTEX_STRIDE
import com.velnevel.fishhunter.core.utils.createProgramAndLinked
import com.velnevel.fishhunter.core.utils.createTextureBufferInOpenGL
import com.velnevel.fishhunter.core.utils.drawListArray
import com.velnevel.fishhunter.core.utils.loadIntoOpenGLTexture
import com.velnevel.fishhunter.core.utils.loadShaderToOpenGL
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * 定義繪圖類別
 */
abstract class BaseDraw(
    vertexShaderCode: String,
    fragmentShaderCode: String,
    shouldAttachShaders: Boolean = false,
    private val textureType: TextureType = TextureType.NoTexture(SonarTexture.NONE),
) {

    //這是有內含一張圖片的TextureId
    internal val textureHandleId: Int =
        when (textureType) {
            is TextureType.StaticTexture -> {
                // Static textures upload the bitmap into the unit given by
                // texturePositionInMemory. Dynamic ones go through createTextureBufferInOpenGL
                // with no image.
                textureType.image.loadIntoOpenGLTexture(textureType.texture.texturePositionInMemory)
            }
            is TextureType.DynamicTexture -> {
                createTextureBufferInOpenGL(textureType.texture.texturePositionInMemory)
            }
            is TextureType.NoTexture -> 0
        }

    /**
     * Assigned once in init. Every bind helper looks up attribute and uniform locations in this
     * program by name.
     */
    private val program: Int

    /**
     * Kotlin runs initializers in declaration order, so textureHandleId already exists when the
     * shaders are compiled here.
     */
    init {
        val vertexShaderParameter = loadShaderToOpenGL(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShaderParameter = loadShaderToOpenGL(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)
        program = createProgramAndLinked(vertexShaderParameter, fragmentShaderParameter)
        // When true, both shaders are attached to the program that createProgramAndLinked returned
        // and it is linked again. BackgroundRenderer and BottomMappingColorLegendRenderer both
        // leave it false.
        if(shouldAttachShaders) {
            glAttachShader(program, vertexShaderParameter)
            glAttachShader(program, fragmentShaderParameter)
            glLinkProgram(program)
        }
    }

    /**
     * Must come before any bind helper, because glUniform calls act on the program currently in
     * use.
     */
    fun useProgram(): Int {
        glUseProgram(program)
        return program
    }

    /**
     * Makes the texture's unit active and binds textureHandleId to it. For the shader to sample
     * this texture, bindUniformTextureUnitPointer must give the sampler the index of that same
     * unit.
     */
    fun bindTexture() {
        glActiveTexture(textureType.texture.texturePositionInMemory)
        glBindTexture(GL_TEXTURE_2D, textureHandleId)
    }

    /**
     * Looks up the attribute by name on every call and reads vertices straight from the
     * client-side buffer. The returned location is what the caller disables after drawing.
     */
    fun bindPositionVertexPointer(positionVertexBuffer: FloatBuffer): Int {
        val a_Position = glGetAttribLocation(program, "a_Position")
        glEnableVertexAttribArray(a_Position)
        glVertexAttribPointer(
            a_Position,
            COORDS_PER_POSITION_VERTEX, GLES20.GL_FLOAT,
            false,
            POSITION_VERTEX_STRIDE,
            positionVertexBuffer
        )
        return a_Position
    }

    /**
     * Same pattern for per-vertex colours, with COORDS_PER_COLOR_VERTEX floats per vertex and
     * COLOR_VERTEX_STRIDE bytes between vertices.
     */
    fun bindColorVertexPointer(colorVertexBuffer: FloatBuffer): Int {
        val a_Color = glGetAttribLocation(program, "a_Color")
        glEnableVertexAttribArray(a_Color)
        glVertexAttribPointer(a_Color, COORDS_PER_COLOR_VERTEX, /* size */
            GLES20.GL_FLOAT, false, /* normalized */
            COLOR_VERTEX_STRIDE, /* stride */
            colorVertexBuffer
        )
        return a_Color
    }

    /**
     * Sets one vec4 uniform from the first four floats of colorVertexArray.
     */
    fun bindUniformColorVertexPointer(colorVertexArray: FloatArray): Int {
        val u_Color = glGetUniformLocation(program, "u_Color")
        glUniform4fv(u_Color, 1, colorVertexArray, 0)
        return u_Color
    }

    /**
     * Passes an integer to the shader as u_ColorCode. What each code means is decided in the
     * shader.
     */
    fun bindUniformColorCodePointer(colorCode: Int): Int {
        val u_ColorCode = glGetUniformLocation(program, "u_ColorCode")
        glUniform1i(u_ColorCode, colorCode)
        return u_ColorCode
    }

    fun bindTextureCoordinateVertexPointer(textureVertexBuffer: FloatBuffer): Int {
        val a_TextureCoordinates = glGetAttribLocation(program, "a_TextureCoordinates")
        glEnableVertexAttribArray(a_TextureCoordinates)
        glVertexAttribPointer(
            a_TextureCoordinates,
            COORDS_PER_TEXTURE_QUAD_VERTEX, GLES20.GL_FLOAT, false,
            TEXTURE_VERTEX_STRIDE,
            textureVertexBuffer
        )
        return a_TextureCoordinates
    }

    /**
     * The sampler receives textureIndex, a plain unit number, whereas bindTexture passes
     * texturePositionInMemory to glActiveTexture.
     */
    fun bindUniformTextureUnitPointer() {
        val textureUnit = textureType.texture.textureIndex
        val u_TextureUnit = glGetUniformLocation(program, "u_TextureUnit")
        glUniform1i(u_TextureUnit, textureUnit)
    }

    /**
     * These two uniforms are named uMVMatrix and uMVPMatrix, without the underscore used by the
     * others. The shader must use exactly these names or the location lookup finds nothing.
     */
    fun bindMvMatrixVertexPointer(mvMatrix: FloatArray) {
        val u_MVMatrix = glGetUniformLocation(program, "uMVMatrix")
        // Pass in the modelview matrix.
        glUniformMatrix4fv(u_MVMatrix, 1, false, mvMatrix, 0)
    }

    // to draw on the screen
    fun bindMvpMatrixVertexPointer(mvpMatrix: FloatArray) {
        // GLES 2.0 requires transpose to be false, so the 16 floats are read column-major, the
        // layout android.opengl.Matrix produces.
        val u_MVPMatrix = glGetUniformLocation(program, "uMVPMatrix")
        // Pass in the combined matrix.
        glUniformMatrix4fv(u_MVPMatrix, 1, false, mvpMatrix, 0)
    }

    // to reflect the lighting source
    fun bindLightPositionPointer(lightPosInEyeSpace: FloatArray) {
        // Reads only indexes 0 to 2, so the array needs at least three elements.
        val u_LightPos = glGetUniformLocation(program, "u_LightPos")
        // Pass in the light position in eye space.
        glUniform3f(
            u_LightPos,
            (lightPosInEyeSpace[0]),
            (lightPosInEyeSpace[1]),
            (lightPosInEyeSpace[2])
        )
    }

    /**
     * Draws indexed triangles from a client-side index buffer. Without drawListSize the count is
     * the size of the shared drawListArray, so a subclass with its own index list must pass that
     * list's length.
     */
    fun drawTextureWithDrawingList(drawListBuffer: ShortBuffer, drawListSize: Int? = null) {
        glDrawElements(
            GL_TRIANGLES,
            drawListSize ?: drawListArray.size,
            GLES20.GL_UNSIGNED_SHORT, drawListBuffer
        )
    }

    /**
     * Always sets the line width, to 1 unless another width is given. GL_LINE_STRIP joins each
     * point to the next.
     */
    fun drawContinuesLines(numOfPointsToDraw: Int, lineWidth: Float =1f) {
        glLineWidth(lineWidth)
        glDrawArrays(GL_LINE_STRIP, 0, numOfPointsToDraw)
    }

    /**
     * Keeps the current line width when none is passed. GL_LINES pairs vertices, so 6 points draw
     * 3 segments and an odd last point is ignored.
     */
    fun drawIndividualLines(numOfPointsToDraw: Int, lineWidth: Float? = null) {
        lineWidth?.let { glLineWidth(it) }
        glDrawArrays(GL_LINES, 0, numOfPointsToDraw)
    }

    /**
     * Reads indices from buffer object indexObjectId starting at offset 0. It then unbinds the
     * buffer so that later glDrawElements calls passing a client-side ShortBuffer read that buffer
     * rather than having it taken as an offset.
     */
    fun drawIndexedTriangles(
        indexObjectId: Int, numOfElements: Int,
    ) {
        //  Bind index buffer and draw indexed triangles ↓
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexObjectId)
        glDrawElements(
            GL_TRIANGLES,
            numOfElements,
            GLES20.GL_UNSIGNED_SHORT,
            0
        )
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    /**
     * Subclasses implement this by calling clear on their buffers.
     */
    abstract fun releaseVertexBuffer()

}
