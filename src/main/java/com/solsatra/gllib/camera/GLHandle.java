/*
 * Pairs buffer ids with the vertex layout they were built with; release() deletes two buffers once
 * and clears both fields, so later calls do nothing.
 */
package com.solsatra.gllib.camera;

// GL handle (ids + state snapshot)
public final class GLHandle {
    public int[] handleIds;
    public CameraState handleState;

    public GLHandle() {}

    public GLHandle(int[] ids, CameraState state) {
        handleIds = ids;
        handleState = state;
    }

    /**
     * Release GL resources
     */
    public final void release() {
        if (handleIds != null) {
            BatchRenderer.deleteBuffers(2, handleIds, 0);
            handleIds = null;
            handleState = null;
        }
    }
}
