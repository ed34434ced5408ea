package com.solsatra.gllib.camera;

// Vertex transform stack
public final class TransformStack {
    float[] scratch;
    int depth;
    VertexTransform[] transforms;

    public TransformStack(int size) {
        scratch = new float[3];
        transforms = new VertexTransform[size];
        for (int i = 0; i < transforms.length; i++) {
            transforms[i] = new VertexTransform();
        }
    }

    /**
     * Apply all transforms in stack to vertex array, last pushed first
     */
    public final void applyAll(float[] v, int vertexOffset, int vertexStride, int vertexCount) {
        // Depth is read once, and entries from depth up are ignored.
        int limit = depth;
        int end = vertexOffset + vertexCount * vertexStride;

        while (vertexOffset < end) {
            // Last pushed is applied first, so it acts on local coordinates before outer
            // transforms.
            int i = limit - 1;
            while (i >= 0) {
                transforms[i].apply(v, vertexOffset, false);
                i--;
            }
            vertexOffset += vertexStride;
        }
    }

    /**
     * Push a 4x4 matrix onto the stack
     */
    public final void push(float[] matrix) {
        // No bounds check: pushing past the constructor size throws.
        VertexTransform t = transforms[depth++];
        t.mode = 6; // full matrix mode
        // Copies matrix.length values, so the matrix may hold at most 16.
        System.arraycopy(matrix, 0, t.params, 0, matrix.length);
    }

    /**
     * Pop n items off the stack
     */
    public final void pop(int count) {
        // Clamped at zero: popping more than was pushed empties the stack.
        depth = Math.max(depth - count, 0);
    }
}
