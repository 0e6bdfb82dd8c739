/*
 * Wraps one GL_ARRAY_BUFFER object together with the FloatBuffer made from the initial array.
 * Construction generates the buffer and uploads that array with GL_DYNAMIC_DRAW, which fixes its
 * size for good. Later uploads reuse the same FloatBuffer. init, setVertexAttributePointer and
 * updateBufferData reset the GL_ARRAY_BUFFER binding to 0 on return, and every call needs a
 * current GL context.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20
import com.velnevel.fishhunter.core.utils.BYTES_PER_FLOAT
import com.velnevel.fishhunter.core.utils.toFloatBuffer
import java.nio.FloatBuffer

class VertexBufferObject(vertexData: FloatArray) {

    private val vertexBuffer: FloatBuffer = vertexData.toFloatBuffer()

    /**
     * Buffer name 0 is reserved in GL, so getting 0 back means generation failed and the object is
     * never built.
     */
    private val bufferId: Int = run {
        val buffers = IntArray(1)
        GLES20.glGenBuffers(1, buffers, 0)
        if (buffers[0] == 0) {
            throw RuntimeException("Could not create a vertex buffer object!!")
        }

        buffers[0]
    }

    init {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId)

        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            (vertexBuffer.capacity() * BYTES_PER_FLOAT),
            vertexBuffer,
            GLES20.GL_DYNAMIC_DRAW
        )

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    fun setVertexAttributePointer(
        dataOffset: Int,
        attributeLocation: Int,
        componentCount: Int,
        stride: Int
    ) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId)

        // With a buffer bound, the last argument is a byte offset into it. The attribute keeps
        // this buffer, so rebinding GL_ARRAY_BUFFER later does not change where it reads.
        GLES20.glVertexAttribPointer(
            attributeLocation,
            componentCount,
            GLES20.GL_FLOAT,
            false,
            stride,
            dataOffset
        )

        GLES20.glEnableVertexAttribArray(attributeLocation)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    fun updateBufferData(newData: FloatArray) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId)

        // clear only resets position and limit. put throws BufferOverflowException if newData is
        // longer than the initial array, and position(0) makes the upload read from the start.
        vertexBuffer.clear()
        vertexBuffer.put(newData)
        vertexBuffer.position(0)

        // The full capacity is sent each time, so floats past newData's length keep whatever the
        // buffer held before.
        GLES20.glBufferSubData(
            GLES20.GL_ARRAY_BUFFER,
            0,
            (vertexBuffer.capacity() * BYTES_PER_FLOAT),
            vertexBuffer
        )

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    fun bindBuffer() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId)
    }

    fun unBindBuffer() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /**
     * After glDeleteBuffers, bufferId no longer names a buffer, so this object must not be bound
     * or updated again.
     */
    fun releaseAndDeleteBuffer() {
        vertexBuffer.clear()
        GLES20.glDeleteBuffers(1, intArrayOf(bufferId), 0)
    }
}
