package com.velnevel.fishhunter.sonarV2;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Owns one GL array buffer whose size is fixed at construction. Every call needs the GL context
 * current on the calling thread.
 */
public class VertexBufferObject {

    private final int bufferId;
    private FloatBuffer vertexBuffer;
    private static final int BYTES_PER_FLOAT = 4;
    /**
     * VertexBufferObject encapsulates the buffer id of a
     * vertex's, and methods for interacting with it
     */
    public VertexBufferObject(float[] data) {
        // Step 1 > Create a vertex buffer objec's,, and retrieve buffer id
        int[] buffers = new int[1];
        GLES20.glGenBuffers(buffers.length, buffers, 0);
        // glGenBuffers leaves 0 when no name could be made, and 0 means no buffer in GL.
        if (buffers[0] == 0) {
            throw new RuntimeException("Could not create a vertex buffer object!!");
        }
        bufferId = buffers[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);


        // Step 2 > Allocate our memory space
        // Transfer the data from the vertex array to Native memory
        vertexBuffer = ByteBuffer.allocateDirect(data.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(data);
        // Rewinds after put so GL reads from the first float.
        vertexBuffer.position(0);


        // Load the data
        GLES20.glBufferData(
                /* target= */ GLES20.GL_ARRAY_BUFFER,
                /* size= */ vertexBuffer.capacity() * BYTES_PER_FLOAT,
                /* data= */ vertexBuffer,
                /* usage= */ GLES20.GL_STATIC_DRAW
        );
        // Unbinds so later GL_ARRAY_BUFFER calls elsewhere cannot change this buffer by accident.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Sets vertexAttributePointer
     */
    public void setVertexAttributePointer(int offsetBytes,
                                          int attribLoc,
                                          int componentsPerAttribute,
                                          int bytesPerVertex) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        // The buffer bound at this call is what the attribute records, so unbinding right after is
        // allowed.
        GLES20.glVertexAttribPointer(
                /* attributeLocation= */ attribLoc,
                /* elementCount= */ componentsPerAttribute,
                /* elementType= */ GLES20.GL_FLOAT,
                /* normalize= */ false,
                /* stride= */ bytesPerVertex,
                /* offset= */ offsetBytes
        );
        GLES20.glEnableVertexAttribArray(attribLoc);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Updates vertex buffer with new data
     */
    public void updateBufferData(float[] vertexData) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        // clear() only resets position and limit. If vertexData is shorter than the original, the
        // old trailing floats are uploaded again. If it is longer, put throws.
        vertexBuffer.clear();
        vertexBuffer.put(vertexData);
        vertexBuffer.position(0);
        // Writes into existing storage and cannot grow the buffer beyond its construction size.
        GLES20.glBufferSubData(
                /* target= */ GLES20.GL_ARRAY_BUFFER,
                /* offset= */ 0,
                /* size= */ vertexBuffer.capacity() * BYTES_PER_FLOAT,
                /* data= */ vertexBuffer
        );
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void bindBuffer() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
    }

    public void unBindBuffer() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * After this, vertexBuffer is null and other methods on this object throw.
     */
    public void releaseAndDeleteBuffer(){
        vertexBuffer.clear();
        vertexBuffer = null;
        GLES20.glDeleteBuffers(1, new int[]{bufferId}, 0);
    }
}
