/*
 * Turns a stack of charges into a shrinking model that pays parts back to its owning BoardBlock
 * over time. Each time elapsed reaches threshold, one charge is spent: the block gains a part and
 * loses heightStep of height, and the model's z scale drops by scaleStep. Between drains the z
 * scale eases down in proportion to elapsed time. adjustDuration rescales the wait between drains.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.gllib.camera.Skeleton;

public final class ChargeSkill extends BaseSkill {

	public int charges;
	public float scale;
	private BoardBlock owner;
	public final int  maxCharges;
	public final float scaleStep;
	public int   elapsed;
	long                threshold;

	public ChargeSkill(BoardBlock b, int maxCap) {
		super(11);
		this.charges = 0;
		this.scale = 0.1f;
		this.radius = 50;
		this.owner = b;
		this.maxCharges = maxCap;
		// Draining maxCharges charges removes 2.9 of z scale in total: 10 charges give a step of
		// 0.29.
		this.scaleStep = 2.9f / (float) this.maxCharges;
		this.mainLayer = new NodeRenderer();
		Skeleton skeleton = ModelCache.getModel(219);
		skeleton.setScale(1.3f, 1.3f, this.scale);
		this.mainLayer.setNode(skeleton);
	}

	public final void select(int deltaMs) {
		// A paused host stops everything, visibility refresh included. With no charges or a
		// cleared owner the timer does not advance.
		if (this.getHost().paused) return;
		this.updateVisibility();
		if (this.charges <= 0) return;
		if (this.owner.isCleared()) return;

		this.elapsed += deltaMs;
		// threshold is 0 until something sets it, and then the first update that gets here drains
		// a charge at once.
		if (this.elapsed >= this.threshold) {
			this.elapsed = 0;
			this.owner.remainingParts++;
			BoardBlock block = this.owner;
			block.height -= this.owner.heightStep;
			this.owner.updateHeight();
			this.charges--;
			this.scale -= this.scaleStep;
			this.mainLayer.node.setScale(1.3f, 1.3f, this.scale);
			// Each drain lengthens the next wait by adjustDuration(true).
			adjustDuration(true);
		} else {
			// Eases toward the next step: with a step of 0.29, 500 of 1000 ms gone gives a z scale
			// 0.145 below scale.
			float progress = this.scaleStep * this.elapsed / (float) this.threshold;
			this.mainLayer.node.setScale(1.3f, 1.3f, this.scale - progress);
		}
	}

	public final void updateEntity() {
		// Drawn only while charges remain and the entity is visible; clampEnabled is not
		// considered here.
		if ((this.charges > 0) && (this.visible)) {
			RenderLayers.addDrawable(this.mainLayer, 3);
		}
	}

	public void adjustDuration(boolean charge) {
		// true divides by 0.7 (3500 becomes 5000). Otherwise a last remaining charge gets a fixed
		// 3500 and any other count multiplies by 0.7 (5000 becomes 3500). Results are truncated to
		// long.
		if (charge) {
			this.threshold = (long) (this.threshold / 0.7f);
		} else if (this.charges == 1) {
			this.threshold = 3500L;
		} else {
			this.threshold = (long) (this.threshold * 0.7f);
		}
	}
}
