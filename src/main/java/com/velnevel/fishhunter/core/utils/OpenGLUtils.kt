package com.velnevel.fishhunter.core.utils

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES20.*
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.cos
import timber.log.Timber

/**
 * The buffer is direct and uses native byte order so OpenGL can read its memory as is. put
 * advances the position to the end, so it is reset to 0 to make reads start at the first value.
 */
fun FloatArray.toFloatBuffer(): FloatBuffer {
    // initialize byte buffer for floatarraycoords
    // (number of coordinate values * 4 bytes per float)
    val byteBuffer = ByteBuffer.allocateDirect(size * BYTES_PER_FLOAT)

    // use the device hardware's native byte order
    byteBuffer.order(ByteOrder.nativeOrder())

    // float buffer associated with the byte buffer
    val floatBuffer = byteBuffer.asFloatBuffer()

    // add the coordinates to the FloatBuffer
    floatBuffer.put(this)

    // set the buffer to read the first coordinate
    floatBuffer.position(0)
    return floatBuffer
}

/**
 * Same layout as toFloatBuffer, used for index data.
 */
fun ShortArray.toShortBuffer(): ShortBuffer {
    val byteBuffer = ByteBuffer.allocateDirect(size * BYTES_PER_SHORT)
    byteBuffer.order(ByteOrder.nativeOrder())
    val shortBuffer = byteBuffer.asShortBuffer()
    shortBuffer.put(this)
    shortBuffer.position(0)
    return shortBuffer
}

/**
 * Load in some shader code to be used with OpenGL.
 *
 * @param shaderType ie GL_VERTEX_SHADER etc
 * @param shaderCode our shader text
 * @return the shader id, which we can use to do stuff with
 */
fun loadShaderToOpenGL(shaderType: Int, shaderCode: String): Int {
    // Returns 0 when creation or compilation fails, so callers must check for 0 before use.
    val shaderId = glCreateShader(shaderType)

    if (shaderId == 0) {
        Timber.e("OpenGL: Could not create new shader")
        return 0
    }

    // add the source code to the shader and compile it
    glShaderSource(shaderId, shaderCode)
    glCompileShader(shaderId)

    val compileStatus: IntArray = IntArray(1)
    glGetShaderiv(shaderId, GL_COMPILE_STATUS, compileStatus, 0)

    if (compileStatus[0] == 0) {
        // Deletes the failed shader so its handle does not leak.
        glDeleteShader(shaderId)
        Timber.e("OpenGL: Compilation of shader failed")
        return 0
    }

    return shaderId
}

/**
 * Loads bitmap into an OpenGL texture.
 *
 * @param texturePositionInMemory in which position in memory to put the texture.
 * @return the texture id, which we can use to do stuff with.
 */
fun Bitmap.loadIntoOpenGLTexture(texturePositionInMemory: Int): Int {
    // Create texture handle gl
    val textureHandle = IntArray(1)
    // On success the bitmap is recycled and cannot be used again. texturePositionInMemory is
    // passed straight to glActiveTexture, so it must be a unit constant such as GL_TEXTURE0, not
    // an index.
    glGenTextures(1, textureHandle, 0)

    if (textureHandle[0] == 0) {
        Timber.e("OpenGL: Could not load texture")
        return 0
    }

    if (isRecycled) {
        Timber.e("OpenGL: Can't load the image because it's recycled")
        glDeleteTextures(1, textureHandle, 0)
        return 0
    }

    // Bind to the texture in OpenGL
    glActiveTexture(texturePositionInMemory)
    glBindTexture(GL_TEXTURE_2D, textureHandle[0])

    // Set filtering because we have differently scaled images
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)

    // Load the bitmap in the bound texture
    GLUtils.texImage2D(GL_TEXTURE_2D, 0, this, 0)

    // Clamp texture coordinates to the edges
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)

    // Recycle the bitmap now that it has been loaded; the texture stays bound on its unit, where
    // BackgroundRenderer draws it without binding it again
    recycle()

    return textureHandle[0]
}

/**
 * Get a texture buffer handle id.
 *
 * @return the texture id, which we can use to do stuff with.
 */
fun createTextureBufferInOpenGL(texturePositionInMemory: Int): Int {
    // Create texture handle gl
    val textureHandle = IntArray(1)
    // No image is uploaded here. The empty texture is left bound on the given unit until a bitmap
    // is loaded into it.
    GLES20.glGenTextures(1, textureHandle, 0)

    if (textureHandle[0] == 0) {
        return 0
    }

    // Bind to the texture in OpenGL
    glActiveTexture(texturePositionInMemory)
    glBindTexture(GL_TEXTURE_2D, textureHandle[0])

    // Set filtering because we have differently scaled images
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)

    // Clamp texture coordinates to the edges
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)

    return textureHandle[0]
}

/**
 * Loads bitmap into an OpenGL texture.
 *
 * @param textureHandleId a handle to where to place the texture in memory.
 */
fun Bitmap.intoOpenGLTextureBuffer(textureHandleId: Int) {
    // Bind to the texture in OpenGL
    glBindTexture(GL_TEXTURE_2D, textureHandleId)

    // Load the bitmap in the bound texture
    GLUtils.texImage2D(GL_TEXTURE_2D, 0, this, 0)

    // Recycle the bound texture now that it has been loaded
    recycle()
}

/**
 * Creates a program from the shader's ids and links them.
 *
 * @param vertexShaderId id, which we can use to do stuff with.
 * @param fragmentShaderId id, which we can use to do stuff with.
 */
fun createProgramAndLinked(vertexShaderId: Int, fragmentShaderId: Int): Int {
    val programId = GLES20.glCreateProgram()

    if (programId == 0) {
        return 0
    }

    // bind the vertex shader to the program object
    GLES20.glAttachShader(programId, vertexShaderId)

    // bind the fragment shader to the program object
    GLES20.glAttachShader(programId, fragmentShaderId)

    // linked the vertex and fragment shader
    GLES20.glLinkProgram(programId)

    // check the program's success at linking
    val linkStatus = IntArray(1)
    GLES20.glGetProgramiv(programId, GL_LINK_STATUS, linkStatus, 0)

    if (linkStatus[0] == 0) {
        // Only the program is deleted on failure. The shaders stay attached and owned by the
        // caller.
        GLES20.glDeleteProgram(programId)
        Timber.e("OpenGL: Linking of program failed")
        return 0
    }

    return programId
}

/**
 * Vertices form a row-major width x height grid, and each cell becomes two triangles of 6 indices.
 * numOfElements must be at least (width-1)*(height-1)*6. For width 3 and height 2 that is 12, with
 * the first cell giving 0,3,1 and 1,3,4. toShort keeps only the low 16 bits.
 */
fun createIndexData(width: Int, height: Int, numOfElements: Int): ShortArray {
    val indexData = ShortArray(numOfElements)
    var offset = 0
    for (i in 0 until height - 1) {
        for (j in 0 until width - 1) {
            indexData[offset++] = ((i * width) + j).toShort()
            indexData[offset++] = ((i + 1) * width + j).toShort()
            indexData[offset++] = ((i * width) + j + 1).toShort()
            indexData[offset++] = ((i * width) + j + 1).toShort()
            indexData[offset++] = ((i + 1) * width + j).toShort()
            indexData[offset++] = ((i + 1) * width + j + 1).toShort()
        }
    }

    return indexData
}

fun calculateOneRowCoords(leftCoords: Float, centreCoords: Float, rightCoords: Float): FloatArray {
    // 100 points per row, centre 50. Indices 0-16 hold left, 17-49 curve toward centre over 34
    // steps, 50 holds centre, 51-79 curve toward right over 30 steps, and 80-99 hold right.
    val dataPointPerColumn = DATA_POINT_PER_COLUMN * .1f
    val dataPointPerColumnCentre = dataPointPerColumn * .5f

    return FloatArray((DATA_POINT_PER_COLUMN * .1f).toInt()) { index ->
        when {
            index <= 16 -> leftCoords
            index < dataPointPerColumnCentre -> {
                calculateTransitionPoint(
                    leftCoords, centreCoords, 34, index - 16
                )
            }
            index == dataPointPerColumnCentre.toInt() -> centreCoords
            index < dataPointPerColumn * .8f -> {
                calculateTransitionPoint(
                    centreCoords, rightCoords, 30, index - dataPointPerColumnCentre.toInt()
                )
            }
            else -> rightCoords
        }
    }
}

/**
 * Formula to allow convex transition between two points.
 * Cos graph is a pattern that models visually a perfect transition
 * point between one depth measurement to another.
 *
 * @param leftPoint the curve starts here.
 * @param rightPoint the curve ends here.
 * @param stepDiff the difference in steps between these two points.
 * @param currentPosition in the curve between the two points.
 * @return the convex transition point.
 */
fun calculateTransitionPoint(
    leftPoint: Float,
    rightPoint: Float,
    stepDiff: Int,
    currentPosition: Int
): Float {
    // A half cosine period: position 0 yields leftPoint and position stepDiff yields rightPoint.
    // For 0 to 1 with stepDiff 34, position 17 gives 0.5.
    val step = (Math.PI / stepDiff).toFloat()
    val centre = (leftPoint + rightPoint) / 2f

    return if (leftPoint > rightPoint) {
        (leftPoint - rightPoint) / 2f * cos(step * currentPosition) + centre
    } else {
        (rightPoint - leftPoint) / 2f * -cos(step * currentPosition) + centre
    }
}

fun getDepthCoordinates(depthInMeter: Float, bottomMarkerValue: Float): Float {
    return when (depthInMeter) {
        // Depth 5 with a bottom marker of 10 maps to 0.5. Depth equal to the marker maps to 0, and
        // anything deeper goes negative.
        0f -> 0f
        else -> 1 - depthInMeter * (1f / bottomMarkerValue)
    }
}
