package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.particle.Particle;
import com.solsatra.gllib.particle.ParticleObserver;

/**
 * Draws each particle of a table 49 effect: column 19 names the sprite sheet and column 20 the
 * frame. A particle keeps its full weight as size until a third of its life is left, then shrinks
 * with it.
 */
public final class ActorListener extends ParticleObserver {
	private final int actorId;

	public ActorListener(int actorId) {
		this.actorId = actorId;
	}

	@Override
	public final void onUpdate(Particle p) {
		if (RenderLayers.currentLayerUsesTarget()) {
			return;
		}
		Vector3 pos = p.position;
		float ageRatio = 3.0F * p.life / p.startLife;
		if (ageRatio > 1.0F) {
			ageRatio = 1.0F;
		}
		float size = ageRatio * p.weight;
		SpriteLoader.getSprite(OdsTables.getIntValue(49, 19, actorId)).drawFrameScaled(OdsTables.getIntValue(49, 20, actorId),
				pos.values[0], pos.values[1], size, size, 0.0F);
	}
}
