/*
 * Orthographic camera whose view spans visibleWidth by visibleHeight divided by scale, starting at
 * posX, posY. update() rebuilds the matrices only while dirty, and the constructor sets dirty so
 * its own update() call builds them.
 */
package com.solsatra.gllib.camera;

// Orthographic camera
public final class OrthoCamera extends Camera {
    // Constructor
    public OrthoCamera(float leftPos, float topPos, float width, float height,
                       float near, float far) {
        posX = leftPos;
        posY = topPos;
        posZ = 0.0f;
        nearPlane = near;
        farPlane = far;
        visibleWidth = width;
        visibleHeight = height;
        dirty = true;
        update();
    }

    @Override
    public final void update() {
        if (dirty) {
            dirty = false;
            // Extent is the size divided by scale: visibleHeight 480 at scale 2 gives top = posY
            // + 240.
            float top = posY + visibleHeight / scale;
            float bottom = posY;
            float left = posX;
            float right = posX + visibleWidth / scale;

            // top is passed as orthoM's bottom argument, so posY lands at the top of the screen
            // and y grows downward; the render-target matrix passes them in the usual order.
            android.opengl.Matrix.orthoM(viewProjectionMatrix, 0,
                    left, right, top, bottom, nearPlane, farPlane);

            if (BatchRenderer.renderTarget != null) {
                // swap top/bottom for render target (Y flip)
                android.opengl.Matrix.orthoM(altViewProjectionMatrix, 0,
                        left, right, bottom, top, nearPlane, farPlane);
            }
        }
    }
}
