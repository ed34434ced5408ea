package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.gllib.camera.BatchRenderer;

/**
 * Renders a translucent dark quad over the owner's tile. The four corners
 * are derived from the entity position and its computeMask values, stored in
 * the owner's point buffer and drawn as two filled triangles at alpha 125.
 * Nothing is drawn when the current city has no tile at the entity's
 * tile coordinates.
 */
final class HighlightRenderer implements Drawable {
    /**
     * Filled in by the constructor; draw() reads the game, point buffer and depth from this owner.
     */
    private BoardState owner;

    public HighlightRenderer(BoardState entityOwner) {
        this.owner = entityOwner;
    }

    @Override
    public final void draw() {
        BoardState entity = this.owner;
        int tileX = entity.game.getTileX();
        int tileY = entity.game.getTileY();
        Point2[] entityPos;
        // No tile at the entity's tile coordinates means no quad, and the point buffer is left
        // untouched.
        if (CityManager.getInstance().currentCity.tileMap.getTile(tileX, tileY) == null) {
            entityPos = null;
        } else {
            // Each computeMask value is shifted by 6, which is a multiply by 64: a mask of 2 moves
            // a corner 128 pixels.
            int left = (int) entity.game.getX() - 64;
            int top = (int) entity.game.getY();
            int rightX = (entity.game.computeMask(1) << 6) + left;
            int rightY = top - (entity.game.computeMask(1) << 6);
            int bottomX = (entity.game.computeMask(2) << 6) + left;
            int bottomY = (entity.game.computeMask(2) << 6) + top;
            entity.pathPoints[0] = new Point2(left, top);
            entity.pathPoints[1] = new Point2(rightX, rightY);
            // The far corner adds the bottom offset to the right corner, so the four points always
            // form a parallelogram.
            entity.pathPoints[2] = new Point2(rightX + (entity.game.computeMask(2) << 6), rightY + (entity.game.computeMask(2) << 6));
            entity.pathPoints[3] = new Point2(bottomX, bottomY);
            // The owner's shared buffer is overwritten on every draw.
            entityPos = entity.pathPoints;
        }

        if (entityPos != null) {
            BatchRenderer.setColor(0, 0, 0, 0x7D);
            BatchRenderer.setDepthOffset(this.owner.game.getZ() - 30.0f);
            // The quad is split along the 0–2 diagonal into two triangles.
            BatchRenderer.drawFilledTriangle(entityPos[0].x, entityPos[0].y, entityPos[1].x, entityPos[1].y, entityPos[2].x, entityPos[2].y);
            BatchRenderer.drawFilledTriangle(entityPos[0].x, entityPos[0].y, entityPos[2].x, entityPos[2].y, entityPos[3].x, entityPos[3].y);
            // Depth offset and opaque black are restored so later batched draws are unaffected.
            BatchRenderer.setDepthOffset(0.0f);
            BatchRenderer.setColor(0, 0, 0, 0xFF);
        }
    }
}
