/*
 * Draws the attached unit's footprint as a highlight. Two translucent triangles fill the quad
 * given by its four corners, then a denser band runs 20 pixels diagonally off each edge, all at a
 * depth offset of the unit's z minus 30. The corners and z are read on every draw, so the
 * highlight follows the unit.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.gllib.camera.BatchRenderer;

final class OutlineRenderer implements Drawable {

    private Unit scene;

    public OutlineRenderer(Unit unit) {
        scene = unit;
    }

    @Override
    public final void draw() {
        BatchRenderer.setColor(180, 229, 255, 79);
        BatchRenderer.setDepthOffset(scene.getZ() - 30.0F);
        // The quad is split along the diagonal from corner 0 to corner 2.
        BatchRenderer.drawFilledTriangle(scene.corners[0].x, scene.corners[0].y,
                scene.corners[1].x, scene.corners[1].y, scene.corners[2].x, scene.corners[2].y);
        BatchRenderer.drawFilledTriangle(scene.corners[0].x, scene.corners[0].y,
                scene.corners[2].x, scene.corners[2].y, scene.corners[3].x, scene.corners[3].y);
        BatchRenderer.setColor(144, 192, 254, 207);
        // Each edge band is two triangles between the edge and a copy of it shifted by 20 on both
        // axes: +20,+20 for edge 0–1, −20,+20 for 1–2, −20,−20 for 2–3 and +20,−20 for 3–0.
        BatchRenderer.drawFilledTriangle(scene.corners[0].x, scene.corners[0].y,
                scene.corners[1].x, scene.corners[1].y,
                scene.corners[0].x + 20, scene.corners[0].y + 20);
        BatchRenderer.drawFilledTriangle(scene.corners[0].x + 20, scene.corners[0].y + 20,
                scene.corners[1].x, scene.corners[1].y,
                scene.corners[1].x + 20, scene.corners[1].y + 20);
        BatchRenderer.drawFilledTriangle(scene.corners[1].x, scene.corners[1].y,
                scene.corners[2].x, scene.corners[2].y,
                scene.corners[2].x - 20, scene.corners[2].y + 20);
        BatchRenderer.drawFilledTriangle(scene.corners[1].x, scene.corners[1].y,
                scene.corners[1].x - 20, scene.corners[1].y + 20,
                scene.corners[2].x - 20, scene.corners[2].y + 20);
        BatchRenderer.drawFilledTriangle(scene.corners[2].x, scene.corners[2].y,
                scene.corners[3].x, scene.corners[3].y,
                scene.corners[2].x - 20, scene.corners[2].y - 20);
        BatchRenderer.drawFilledTriangle(scene.corners[2].x - 20, scene.corners[2].y - 20,
                scene.corners[3].x, scene.corners[3].y,
                scene.corners[3].x - 20, scene.corners[3].y - 20);
        BatchRenderer.drawFilledTriangle(scene.corners[0].x, scene.corners[0].y,
                scene.corners[3].x, scene.corners[3].y,
                scene.corners[3].x + 20, scene.corners[3].y - 20);
        BatchRenderer.drawFilledTriangle(scene.corners[0].x, scene.corners[0].y,
                scene.corners[0].x + 20, scene.corners[0].y - 20,
                scene.corners[3].x + 20, scene.corners[3].y - 20);
        // The depth offset and colour go back to 0 and opaque black so later batched draws do not
        // inherit them.
        BatchRenderer.setDepthOffset(0.0F);
        BatchRenderer.setColor(0, 0, 0, 255);
    }
}
