/*
 * Wraps a Wanderer piece and adds a second renderer that follows its position. The extra model
 * uses node index 1 and the main layer node index 0, and playEffect draws it on layer 114 after
 * the base effect, clearing the overlay first.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.actor.Wanderer;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.gllib.camera.Skeleton;

public final class ParticleSkill extends Wanderer {

	public NodeRenderer particles = new NodeRenderer();

	public ParticleSkill() {
		super(2);

		Skeleton skeleton = ModelCache.getModel(OdsTables.getLowShort(1, 0, 2));
		this.particles.setNode(skeleton);
		this.particles.nodeIndex = 1;
	}

	public final void select(int deltaMs) {
		// Moved before the base update, so it shows the position from the previous step.
		this.particles.translate(this.position);
		super.select(deltaMs);
	}

	public final void setScale(float x, float y, float z) {
		// Scales only the main model, not the particles, and needs mainLayer to be set.
		this.mainLayer.node.setScale(x, y, z);
	}

	public final void init(GameWorld scene) {
		super.init(scene);
		this.mainLayer.nodeIndex = 0;
	}

	public final void playEffect() {
		super.playEffect();
		// overlayStyle must be non-null when the effect plays.
		this.overlayStyle.clear();
		RenderLayers.addDrawable(this.particles, 114);
	}
}
