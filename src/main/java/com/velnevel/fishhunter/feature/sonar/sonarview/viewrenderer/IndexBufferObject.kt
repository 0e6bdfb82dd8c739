/*
 * Owns one GL element array buffer holding index data. The constructor creates and fills the
 * buffer, updateBufferData refills the same buffer id, and releaseAndDeleteBuffer deletes it. The
 * binding is reset to 0 after each operation.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.opengl.GLES20

import com.velnevel.fishhunter.core.utils.toShortBuffer

import java.nio.ShortBuffer

class IndexBufferObject(
    indexData: ShortArray
) {
    private val vertexBuffer: ShortBuffer = indexData.toShortBuffer()

    val bufferId: Int

    init {
        val buffers = IntArray(1)
        GLES20.glGenBuffers(1, buffers, 0)
        // glGenBuffers leaves 0 when no buffer name was produced, so construction fails here
        // rather than at a later draw.
        if (buffers[0] == 0) {
            throw RuntimeException("Could not create a vertex buffer object!!")
        }
        bufferId = buffers[0]

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferId)
        GLES20.glBufferData(
            GLES20.GL_ELEMENT_ARRAY_BUFFER,
            vertexBuffer.capacity() * Short.SIZE_BYTES,
            vertexBuffer,
            GLES20.GL_STATIC_DRAW
        )

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    fun setVertexAttributePointer(
        dataOffset: Int,
        attributeLocation: Int,
        componentCount: Int,
        stride: Int
    ) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId)

        GLES20.glVertexAttribPointer(
            attributeLocation,
            componentCount,
            GLES20.GL_SHORT,
            false,
            stride,
            dataOffset
        )
        GLES20.glEnableVertexAttribArray(attributeLocation)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    fun updateBufferData(newData: ShortArray) {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferId)
        vertexBuffer.clear()
        // newData must fit the capacity set by the constructor's array, or put throws
        // BufferOverflowException. Shorter data leaves the old tail in place, and the full
        // capacity is uploaded.
        vertexBuffer.put(newData)
        vertexBuffer.position(0)
        GLES20.glBufferData(
            GLES20.GL_ELEMENT_ARRAY_BUFFER,
            vertexBuffer.capacity() * Short.SIZE_BYTES,
            vertexBuffer,
            GLES20.GL_STATIC_DRAW
        )
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    fun releaseAndDeleteBuffer() {
        vertexBuffer.clear()
        // The GL buffer is deleted here, so bufferId must not be used afterwards.
        GLES20.glDeleteBuffers(1, intArrayOf(bufferId), 0)
    }
}
