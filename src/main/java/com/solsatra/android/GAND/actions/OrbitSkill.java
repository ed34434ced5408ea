/*
 * Shows a partly transparent model and particles over target tile 0 that spin and bob in place.
 * Each frame, select turns the entity 80 degrees per second. It also moves z between coords[5] and
 * coords[5] + 25 at 43 units per second, reversing at either bound. While a tween is running the
 * model alpha follows tweenAlpha. When the alpha tween completes, onComplete removes the action
 * from the host, plays a sound and drops the model so only the particles keep drawing.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.stage.MatchController;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.Skeleton;

public final class OrbitSkill extends BaseSkill {

	public OrbitSkill(GameWorld scene, BoardTile[] targets, int type) {
		super(scene, targets, type);
		this.setActive(true);
		this.mainLayer = new NodeRenderer();
		// The model id is read from table data via OdsTables, not fixed here.
		Skeleton skeleton = ModelCache.getModel(OdsTables.getLowShort(4, 0, 9));
		this.mainLayer.setNode(skeleton);
		this.mainLayer.translate(this.targets[0].coords[2], this.targets[0].coords[3], this.targets[0].coords[5]);
		this.mainLayer.node.setScale(GameConfig.edgeSpeed, GameConfig.edgeSpeed, GameConfig.edgeSpeed);
		ModelCache.setAlpha(this.mainLayer.node, 200);
		this.baseSize = 8.0f;
		this.sizeStart[0] = 8.0f;
		this.sizeEnd[0] = 15.0f;
		float x = this.targets[0].coords[2];
		float y = this.targets[0].coords[3] + 64;
		float z = this.targets[0].coords[5];
		this.radius = 20;
		// The entity sits 64 above the tile in y while the model was translated to the tile
		// itself.
		this.setPosition(x, y, z);
		// Must run here: updateEntity calls playParticles each frame, which needs the renderer.
		this.initParticles();
	}

	public final void select(int deltaMs) {
		this.updateVisibility();
		if (this.animating) {
			this.mainLayer.alpha = (int) this.tweenAlpha[0];
		}
		// Wraps at 360: angle 350 with a 200 ms frame gives 366 % 360 = 6.
		float layerAngle = (this.getRotationZ() + 80.0f * deltaMs / 1000.0f) % 360.0f;
		this.setRotationZ(layerAngle);
		// z starts exactly at coords[5], so the first frame sets direction to 1; direction is 0
		// before that.
		if (this.getZ() >= this.targets[0].coords[5] + 25) this.direction = -1;
		if (this.getZ() <= this.targets[0].coords[5]) this.direction = 1;
		// The step is integer math, so a 16 ms frame gives 16 * 43 / 1000 = 0 and z changes only
		// on frames of 24 ms or more.
		this.setZ(this.getZ() + this.direction * (deltaMs * 43 / 1000));
	}

	public final void onComplete(Tween tween) {
		MatchController gpu = (MatchController) this.getHost();
		gpu.removeAction(this.scene, this);
		SoundManager.playSound(78, GLLib.getScreenWidth() >> 1);
		// With mainLayer null, updateEntity still plays the particles but no longer queues the
		// model.
		this.mainLayer = null;
	}

	public final void updateEntity() {
		if ((this.clampEnabled) && (!this.visible)) return;
		if (this.mainLayer != null) {
			RenderLayers.addDrawable(this.mainLayer, 3);
		}
		this.playParticles();
	}
}
