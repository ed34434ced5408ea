package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.gllib.camera.BatchRenderer;

/**
 * Draws a translucent rounded shadow frame under a moving piece, sized from
 * the piece's bounds.
 */
public final class ShadowBox implements Drawable {
	// Source entity to shadow
	private MovingPiece target;
	// Width derived from model 6's bounds
	private float barWidth;
	// Scratch array for bone bounds
	private static float[] tmpBounds = new float[6];

	public ShadowBox(MovingPiece target) {
		this.target = target;
		// tmpBounds is a static scratch array, overwritten by each construction.
		ModelCache.getModel(6).getBoneBounds(tmpBounds, 0);
		this.barWidth = tmpBounds[5] - tmpBounds[2] + 3.0F;
		this.barWidth *= OdsTables.getFloatValue(5, 3, 5);
	}

	@Override
	public final void draw() {
		float[] bounds = this.target.getBounds();
		// Treats bounds as extents around the piece's origin: x bounds -40 and 60 give a width of
		// 100.
		float width = Math.abs(bounds[0]) + Math.abs(bounds[3]);
		float height = Math.abs(bounds[1]) + Math.abs(bounds[4]);
		float z = this.target.getZ();
		BatchRenderer.setDepthOffset(z);
		BatchRenderer.setColor(0, 0, 0, 110);
		float rotation = this.target.getRotationZ();
		// Shifted by z/2 on both axes, so the shadow moves further from the piece as z grows.
		int transform_id = BatchRenderer.applyTransform((int)(this.target.getX() + z / 2.0F), (int)(z / 2.0F + this.target.getY()), 1.0F, 1.0F, rotation);
		// Centered on the transform origin, about 11.67 larger than the piece. The cast applies
		// before the division by 2.
		BatchRenderer.fillRoundRect((int)-width / 2, (int)-height / 2, (int)(width + 11.666667F), (int)(height + 11.666667F), 50, 20);
		BatchRenderer.popTransforms(transform_id);
		BatchRenderer.setDepthOffset(0.0F);
	}
}
