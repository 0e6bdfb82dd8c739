package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Owns one GL element array buffer of short indices, sized at construction. The index twin of
 * VertexBufferObject; callers bind it themselves through getBufferId before glDrawElements. Every
 * call needs the GL context current on the calling thread.
 */
public class IndexBufferObject {

    private final int bufferId;
    private ShortBuffer indexBuffer;
    private static final int BYTES_PER_SHORT = 2;

    public IndexBufferObject(short[] data) {
        int[] buffers = new int[1];
        GLES20.glGenBuffers(buffers.length, buffers, 0);
        // 0 means no buffer in GL.
        if (buffers[0] == 0) {
            throw new RuntimeException("Could not create an index buffer object!!");
        }
        bufferId = buffers[0];

        indexBuffer = ByteBuffer.allocateDirect(data.length * BYTES_PER_SHORT)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer()
                .put(data);
        indexBuffer.position(0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferId);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * BYTES_PER_SHORT,
                indexBuffer, GLES20.GL_STATIC_DRAW);
        // Unbinds so later element array calls elsewhere cannot change this buffer by accident.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public int getBufferId() {
        return bufferId;
    }

    /**
     * indexData must not be longer than the construction array, or put throws. The whole capacity
     * is uploaded, so shorter data leaves the older indices in the tail.
     */
    public void updateBufferData(short[] indexData) {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferId);
        indexBuffer.clear();
        indexBuffer.put(indexData);
        indexBuffer.position(0);
        GLES20.glBufferSubData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0, indexBuffer.capacity() * BYTES_PER_SHORT, indexBuffer);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * After this the buffer is gone and other methods on this object throw.
     */
    public void releaseAndDeleteBuffer() {
        indexBuffer.clear();
        indexBuffer = null;
        GLES20.glDeleteBuffers(1, new int[]{bufferId}, 0);
    }
}
