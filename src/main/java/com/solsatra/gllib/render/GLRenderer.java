/*
 * Forwards GL surface events and per-frame steps to BatchRenderer. Creating the surface
 * initializes it and a size change updates its viewport. clearFrame optionally clears the buffers
 * and resets the draw count, and drawScene optionally paints the FPS debug display, then flushes
 * and resets the transform stack.
 */
package com.solsatra.gllib.render;

import android.opengl.GLES20;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;

public class GLRenderer {
    public void onSurfaceCreated() {
        GLLib.log("-----------------------onSurfaceCreated--------------------------", "OPEN_GL", 3);
        BatchRenderer.init();
    }

    public void onSurfaceChanged() {
        GLLib.log("-----------------------onSurfaceChanged--------------------------", "OPEN_GL", 3);
        BatchRenderer.updateViewport();
    }

    public void clearFrame() {
        if (RenderConfig.useColorClear)
        {
            // Color, depth and stencil are cleared only when useColorClear is set, but the draw
            // count is reset either way.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
        }
        BatchRenderer.resetDrawCount();
    }

    public void drawScene() {
        if (RenderConfig.useFrameCapture)
        {
            BatchRenderer.paintFpsDebug();
        }
        // Flushing comes before the transform stack is reset.
        BatchRenderer.flush();
        BatchRenderer.resetTransformStack();
    }
}
