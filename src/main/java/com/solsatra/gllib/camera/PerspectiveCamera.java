/*
 * Perspective camera that looks from its position toward a target, with scale pulling the eye
 * toward the target. update() rebuilds projection, view, view-projection, inverse, six frustum
 * planes and a shared rotation matrix only while dirty, and invalidates the per-depth triangle
 * cache. unproject() casts a ray through the inverse matrix to the depth in
 * BatchRenderer.depthOffset; containsScreenPoint() runs it on the four screen corners and caches
 * the visible area per integer depth. isBoxInFrustum() reads the planes left by the last update()
 * without calling it.
 */
package com.solsatra.gllib.camera;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.Transform;
import com.solsatra.gllib.math.Triangle2D;
import com.solsatra.gllib.math.Vector3;

// 3D camera with target tracking
public class PerspectiveCamera extends Camera {
    public float targetX;
    public float targetY;
    public float targetZ;
    /**
     * Full vertical field of view in degrees; update() halves it for the cotangent term.
     */
    public float fovDegrees;

    /**
     * Scratch vectors for update(): forward ends up holding the up vector passed to setLookAtM,
     * and right the horizontal axis built from the view direction.
     */
    private Vector3 forward = new Vector3();
    private Vector3 right = new Vector3();
    /**
     * Truncated world x/y pairs of the unprojected screen corners, in the order top-left,
     * top-right, bottom-right, bottom-left.
     */
    private int[] screenCorners = new int[8];
    /**
     * Scratch triangles rebuilt in place and then copied into the cache, so one pair serves all
     * depths.
     */
    private Triangle2D firstTriangle = new Triangle2D(0, 0, 0, 0, 0, 0);
    private Triangle2D secondTriangle = new Triangle2D(0, 0, 0, 0, 0, 0);
    // Cached screen-area triangles, indexed by depth - depthOffset
    private Triangle2D[][] triangleCache = new Triangle2D[1100][];
    /**
     * One flag per cached depth; update() sets all of them so each depth is recomputed after any
     * camera change.
     */
    private boolean[] dirtyFlags = new boolean[1100];
    /**
     * With 1100 slots, integer depths -100 through 999 are valid: depth 0 maps to slot 100, and
     * depths outside that range index past the arrays.
     */
    private int depthOffset = -100;
    /**
     * Allocated on the first rebuild; isBoxInFrustum() treats a negative plane distance as
     * outside.
     */
    private Transform[] frustumPlanes = new Transform[6];

    // Temporary matrix for texture coordinate transform
    private static float[] texMatrix = new float[16];

    private float savedTargetX;
    private float savedTargetY;
    private float savedTargetZ;

    // Constructor
    public PerspectiveCamera(float eyeX, float eyeY, float eyeZ,
                             float unused1, float unused2, float unused3,
                             float fov, float near, float far) {
        // eyeX and the next three arguments are not read; the camera starts at x 0 and the target
        // at the origin.
        posX = 0.0f;
        posY = eyeY;
        posZ = eyeZ;
        targetX = 0.0f;
        targetY = 0.0f;
        targetZ = 0.0f;
        fovDegrees = fov;
        // nearPlane and farPlane become the t and b depth terms of the projection in update().
        nearPlane = near;
        farPlane = far;
        scale = 1.0f;
        // Half the screen size, because unproject() divides by it and subtracts 1: with an
        // 800-pixel width viewWidth is 400, so x 0 maps to -1 and x 800 to +1.
        viewWidth = GLLib.getScreenWidth() / 2;
        viewHeight = GLLib.getScreenHeight() / 2;
        this.aspectRatio = viewWidth / viewHeight;
        update();
    }

    /**
     * The query's x/y are compared with the world-space corners unprojected at that depth, not
     * with pixels. The int cast truncates toward zero, so depths 2.9 and -0.5 share the slots of 2
     * and 0.
     */
    public final boolean containsScreenPoint(float screenX, float screenY, float depth) {
        int cacheIndex = (int) depth - depthOffset;
        // update() runs first so a pending camera change sets every dirty flag before this depth's
        // flag is read.
        update();

        if (dirtyFlags[cacheIndex]) {
            // unproject() reads its depth from BatchRenderer.depthOffset, so the value is swapped
            // in for the four corners and restored afterwards.
            float savedDepthOffset = BatchRenderer.depthOffset;
            BatchRenderer.depthOffset = depth;

            // Unproject 4 corners of screen to world space
            float[] tl = unproject(0.0f, 0.0f);
            screenCorners[0] = (int) tl[0];
            screenCorners[1] = (int) tl[1];

            float[] tr = unproject(GLLib.getScreenWidth(), 0.0f);
            screenCorners[2] = (int) tr[0];
            screenCorners[3] = (int) tr[1];

            float[] br = unproject(GLLib.getScreenWidth(), GLLib.getScreenHeight());
            screenCorners[4] = (int) br[0];
            screenCorners[5] = (int) br[1];

            float[] bl = unproject(0.0f, GLLib.getScreenHeight());
            screenCorners[6] = (int) bl[0];
            screenCorners[7] = (int) bl[1];

            // The quad is split along the top-left to bottom-right diagonal into two triangles
            // that share those two corners.
            firstTriangle.reset(
                    screenCorners[0], screenCorners[1],
                    screenCorners[2], screenCorners[3],
                    screenCorners[4], screenCorners[5]);

            secondTriangle.reset(
                    screenCorners[0], screenCorners[1],
                    screenCorners[6], screenCorners[7],
                    screenCorners[4], screenCorners[5]);

            BatchRenderer.depthOffset = savedDepthOffset;

            // The first visit at a depth stores copies; later visits overwrite those copies, since
            // the scratch triangles are reused.
            if (triangleCache[cacheIndex] == null) {
                triangleCache[cacheIndex] = new Triangle2D[]{
                    firstTriangle.copy(), secondTriangle.copy()
                };
            } else {
                triangleCache[cacheIndex][0].assignFrom(firstTriangle);
                triangleCache[cacheIndex][1].assignFrom(secondTriangle);
            }

            dirtyFlags[cacheIndex] = false;
        }

        Triangle2D[] tris = triangleCache[cacheIndex];
        // The query is truncated to int like the corners; containment in either triangle counts.
        return tris[0].containsPoint((int) screenX, (int) screenY)
                || tris[1].containsPoint((int) screenX, (int) screenY);
    }

    // Converts screen coordinates to a world point at the current depth offset
    public final float[] unproject(float screenX, float screenY) {
        update();
        // Pixels become normalized device coordinates with y flipped: with viewHeight 240, screenY
        // 0 gives +1 and 480 gives -1.
        ndcPoint[0] = screenX / viewWidth - 1.0f;
        ndcPoint[1] = 1.0f - screenY / viewHeight;
        // Two points on the same screen ray, at NDC z +1 and -1, go back through the inverse
        // view-projection; w 1 makes them points.
        ndcPoint[2] = 1.0f;
        ndcPoint[3] = 1.0f;
        android.opengl.Matrix.multiplyMV(rayStart, 0, inverseMatrix, 0, ndcPoint, 0);
        ndcPoint[2] = -1.0f;
        android.opengl.Matrix.multiplyMV(rayEnd, 0, inverseMatrix, 0, ndcPoint, 0);
        rayStart[0] /= rayStart[3];
        rayStart[1] /= rayStart[3];
        rayStart[2] /= rayStart[3];
        rayEnd[0] /= rayEnd[3];
        rayEnd[1] /= rayEnd[3];
        rayEnd[2] /= rayEnd[3];
        float startX = rayStart[0];
        float endX = rayEnd[0];
        float startY = rayStart[1];
        float endY = rayEnd[1];
        float startZ = rayStart[2];
        float endZ = rayEnd[2];
        // t places the wanted depth along the ray: start z 10, end z -10 and depthOffset 0 give t
        // = 0.5, the midpoint. Equal z at both ends divides by zero.
        float t = (BatchRenderer.depthOffset - startZ) / (endZ - startZ);
        rayStart[0] = startX + (endX - startX) * t;
        rayStart[1] = (endY - startY) * t + startY;
        // Only x and y are replaced; index 2 still holds the start point's z, and the array is
        // overwritten by the next call.
        return rayStart;
    }

    @Override
    public final void update() {
        if (dirty) {
            dirty = false;

            // Any rebuild invalidates every cached depth area used by containsScreenPoint().
            for (int i = 0; i < dirtyFlags.length; i++) {
                dirtyFlags[i] = true;
            }

            // Compute actual eye position accounting for scale
            float eyeX = (posX - targetX) / scale + targetX;
            // Scale moves the eye along the line to the target: position z 100, target z 0 and
            // scale 2 give eye z 50.
            float eyeY = (posY - targetY) / scale + targetY;
            float eyeZ = (posZ - targetZ) / scale + targetZ;

            // Compute direction vector (eye - target)
            float dx = posX - targetX;
            float dy = posY - targetY;
            float dz = posZ - targetZ;

            // When the view direction is parallel to Z, the right vector built below would have
            // zero length, so a fixed up vector of -Y is used.
            if (dx == dy && dx == 0) {
                forward.set(0.0f, -1.0f, 0.0f);
            } else {
                forward.set(dx, dy, dz);
                forward.normalize();

                // right is the direction's XY part turned 90 degrees with z 0, so it is
                // perpendicular to the direction.
                right.set(-forward.values[1], forward.values[0], 0.0f);
                // The cross product below is then perpendicular to both and becomes the up vector
                // for setLookAtM.
                right.normalize();

                // recompute forward as cross(forward, right)
                forward.set(
                    forward.values[1] * right.values[2] - forward.values[2] * right.values[1],
                    forward.values[2] * right.values[0] - forward.values[0] * right.values[2],
                    forward.values[0] * right.values[1] - forward.values[1] * right.values[0]
                );
            }

            // Perspective projection matrix
            float c = 1.0f / (float) Math.tan(fovDegrees * (Math.PI / 360.0));
            float r = -aspectRatio;
            float t = nearPlane;
            float b = farPlane;
            // Divides by zero if nearPlane equals farPlane.
            float inv_tb = 1.0f / (t - b);

            // c / -aspectRatio is negative, mirroring X; the render-target path scales X by -1
            // again.
            projectionMatrix[0] = c / r;
            projectionMatrix[1] = 0.0f;
            projectionMatrix[2] = 0.0f;
            projectionMatrix[3] = 0.0f;
            projectionMatrix[4] = 0.0f;
            projectionMatrix[5] = c;
            projectionMatrix[6] = 0.0f;
            projectionMatrix[7] = 0.0f;
            projectionMatrix[8] = 0.0f;
            projectionMatrix[9] = 0.0f;
            // Depth terms with near t and far b: t 1 and b 100 give 101/-99 here and 200/-99 in
            // slot 14, mapping near to NDC -1 and far to +1.
            projectionMatrix[10] = (b + t) * inv_tb;
            // Puts negated eye z into w for the perspective divide; slot 15 stays 0.
            projectionMatrix[11] = -1.0f;
            projectionMatrix[12] = 0.0f;
            projectionMatrix[13] = 0.0f;
            projectionMatrix[14] = 2.0f * b * t * inv_tb;
            projectionMatrix[15] = 0.0f;

            android.opengl.Matrix.setLookAtM(viewMatrix, 0,
                    eyeX, eyeY, eyeZ,
                    targetX, targetY, targetZ,
                    forward.values[0], forward.values[1], forward.values[2]);

            android.opengl.Matrix.multiplyMM(viewProjectionMatrix, 0,
                    projectionMatrix, 0, viewMatrix, 0);

            // This branch overwrites viewMatrix and projectionMatrix with flipped versions, and
            // texMatrix below is built from that flipped viewMatrix. projectionMatrix is rewritten
            // on every rebuild, so its X scale does not accumulate.
            if (BatchRenderer.renderTarget != null) {
                // flip X for render-target camera
                android.opengl.Matrix.setLookAtM(viewMatrix, 0,
                        eyeX, eyeY, eyeZ,
                        targetX, targetY, targetZ,
                        -forward.values[0], -forward.values[1], -forward.values[2]);

                android.opengl.Matrix.scaleM(projectionMatrix, 0, -1.0f, 1.0f, 1.0f);

                android.opengl.Matrix.multiplyMM(altViewProjectionMatrix, 0,
                        projectionMatrix, 0, viewMatrix, 0);
            }

            // The inverse is of the non-render-target matrix, so unproject() and the frustum
            // planes both follow viewProjectionMatrix.
            android.opengl.Matrix.invertM(inverseMatrix, 0, viewProjectionMatrix, 0);

            // Update frustum planes
            for (int i = 0; i < frustumPlanes.length; i++) {
                if (frustumPlanes[i] == null) {
                    frustumPlanes[i] = new Transform();
                }
            }

            // Planes combine the fourth row of this column-major matrix with rows one to three.
            float[] m = viewProjectionMatrix;

            // Slots 2 and 3 come from the x row, 5 and 4 from the y row, 0 and 1 from the z row; a
            // point inside the clip volume gives a non-negative value for all six.
            frustumPlanes[2].normal.set(
                m[3] + m[0], m[7] + m[4], m[11] + m[8]);
            frustumPlanes[2].offset = m[12] + m[15];

            frustumPlanes[3].normal.set(
                m[3] - m[0], m[7] - m[4], m[11] - m[8]);
            frustumPlanes[3].offset = m[15] - m[12];

            frustumPlanes[5].normal.set(
                m[3] + m[1], m[7] + m[5], m[11] + m[9]);
            frustumPlanes[5].offset = m[13] + m[15];

            frustumPlanes[4].normal.set(
                m[3] - m[1], m[7] - m[5], m[11] - m[9]);
            frustumPlanes[4].offset = m[15] - m[13];

            frustumPlanes[0].normal.set(
                m[3] + m[2], m[7] + m[6], m[11] + m[10]);
            frustumPlanes[0].offset = m[14] + m[15];

            frustumPlanes[1].normal.set(
                m[3] - m[2], m[7] - m[6], m[11] - m[10]);
            frustumPlanes[1].offset = m[15] - m[14];

            // Normalize frustum planes
            for (int i = 0; i < frustumPlanes.length; i++) {
                Transform plane = frustumPlanes[i];
                // The length is read before normalizing so the offset is divided by the same
                // factor, making the plane value a true distance.
                float len = plane.normal.length();
                plane.normal.normalize();
                plane.offset /= len;
            }

            // Build texMatrix: transposed rotation of viewMatrix,
            // flipped when there is no render target
            texMatrix[0] = viewMatrix[0];
            texMatrix[1] = viewMatrix[4];
            texMatrix[2] = viewMatrix[8];
            texMatrix[3] = 0.0f;
            texMatrix[4] = viewMatrix[1];
            texMatrix[5] = viewMatrix[5];
            texMatrix[6] = viewMatrix[9];
            texMatrix[7] = 0.0f;
            texMatrix[8] = viewMatrix[2];
            texMatrix[9] = viewMatrix[6];
            texMatrix[10] = viewMatrix[10];
            texMatrix[11] = 0.0f;
            // Translation is zeroed, so the matrix only rotates; for a rotation block the
            // transpose is its inverse.
            texMatrix[12] = 0.0f;
            texMatrix[13] = 0.0f;
            texMatrix[14] = 0.0f;
            texMatrix[15] = 1.0f;

            // Negating X and Y here gives the same result as the render-target branch, whose
            // negated up vector already negated the view's first two rows.
            if (BatchRenderer.renderTarget == null) {
                android.opengl.Matrix.scaleM(texMatrix, 0, -1.0f, -1.0f, 1.0f);
            }
        }
    }

    /**
     * Returns the static texMatrix after any pending rebuild; every PerspectiveCamera writes that
     * same array, so the result changes with any camera's next rebuild.
     */
    @Override
    public final float[] getProjectionMatrix() {
        update();
        return texMatrix;
    }

    /**
     * Conservative test: per plane only the box corner furthest along the normal is checked, so a
     * box is rejected only when wholly behind one plane, and some boxes near frustum corners still
     * pass.
     */
    public final boolean isBoxInFrustum(float[] aabb) {
        // Test AABB against all 6 frustum planes
        for (int i = 0; i < 6; i++) {
            Transform plane = frustumPlanes[i];

            // Index 3 picks an axis maximum and 0 its minimum; the +1 and +2 below shift to y and
            // z. Normal (1, 0, -1) tests corner (xMax, yMin, zMin).
            int xIndex = plane.normal.values[0] > 0.0f ? 3 : 0;
            int yIndex = plane.normal.values[1] > 0.0f ? 3 : 0;
            int zIndex = plane.normal.values[2] > 0.0f ? 3 : 0;

            // aabb is [xMin, yMin, zMin, xMax, yMax, zMax]
            float testX = aabb[xIndex];
            float testY = aabb[yIndex + 1];
            float testZ = aabb[zIndex + 2];

            // Transform.scratchPoint is shared scratch storage.
            Transform.scratchPoint.set(testX, testY, testZ);
            float dot = plane.normal.values[0] * Transform.scratchPoint.values[0]
                      + plane.normal.values[1] * Transform.scratchPoint.values[1]
                      + plane.normal.values[2] * Transform.scratchPoint.values[2];
            float distance = dot + plane.offset;

            if (distance < 0.0f) {
                return false;
            }
        }

        return true;
    }

    public final float getTargetX() {
        return targetX;
    }

    public final float getTargetY() {
        return targetY;
    }

    public final float getTargetZ() {
        return targetZ;
    }

    /**
     * Like adjustFov, this only marks dirty; the change applies at the next update(), which
     * unproject(), containsScreenPoint() and getProjectionMatrix() call.
     */
    public final void setFov(float newFov) {
        fovDegrees = newFov;
        dirty = true;
    }

    public final void adjustFov(float delta) {
        fovDegrees += delta;
        dirty = true;
    }

    public final void setTargetZ(float newZ) {
        // Marks the camera dirty so update() rebuilds with the new target.
        targetZ = newZ;
        dirty = true;
        update();
    }

    /**
     * Shifts the position with the target, keeping their offset: position (0, 0, 100), target at
     * origin and setTarget(10, 0, 0) leave position (10, 0, 100). Marks dirty without rebuilding.
     */
    public void setTarget(float newTargetX, float newTargetY, float newTargetZ) {
        float offsetX = posX - targetX;
        float offsetY = posY - targetY;
        float offsetZ = posZ - targetZ;
        targetX = newTargetX;
        targetY = newTargetY;
        targetZ = newTargetZ;
        posX = targetX + offsetX;
        posY = targetY + offsetY;
        posZ = targetZ + offsetZ;
        dirty = true;
    }

    @Override
    public final void savePosition() {
        // Targets are stored here and the base class stores the rest; restorePosition() puts them
        // back in the same order.
        savedTargetX = targetX;
        savedTargetY = targetY;
        savedTargetZ = targetZ;
        super.savePosition();
    }

    @Override
    public final void restorePosition() {
        targetX = savedTargetX;
        targetY = savedTargetY;
        targetZ = savedTargetZ;
        super.restorePosition();
    }
}
