package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.gllib.camera.BatchRenderer;

/**
 * Draws a closed outline through four corner points, each edge in its own
 * color.
 */
public final class BoundsOutline implements Drawable {
	// Four corners as (x, y) pairs
	public int[] corners;
	// Static instance with no outline data
	public static BoundsOutline defaultOutline = new BoundsOutline(null);
	
	public BoundsOutline(int[] corners) {
		this.corners = corners;
	}

	@Override
	public final void draw() {
		// Null corners draw nothing, as with defaultOutline. Otherwise 8 ints are needed: x0,y0
		// through x3,y3.
		if (this.corners != null) {
			BatchRenderer.setColor(255, 0, 0, 255);
			BatchRenderer.drawLine(this.corners[0], this.corners[1], this.corners[2], this.corners[3]);
			BatchRenderer.setColor(0, 255, 0, 255);
			BatchRenderer.drawLine(this.corners[2], this.corners[3], this.corners[4], this.corners[5]);
			BatchRenderer.setColor(0, 0, 255, 255);
			BatchRenderer.drawLine(this.corners[4], this.corners[5], this.corners[6], this.corners[7]);
			// The color is left black after the last edge.
			BatchRenderer.setColor(0, 0, 0, 255);
			BatchRenderer.drawLine(this.corners[6], this.corners[7], this.corners[0], this.corners[1]);
		}
	}
}
