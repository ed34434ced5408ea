/*
 * Runs a type 4 skill with a randomly chosen animated sprite and a glow above target tile 0; the
 * neighbours of that tile are registered for its lifetime. prepareLayout places the sprite and
 * glow. onComplete removes the action from the host and plays a sound; activate unregisters the
 * neighbours and then releases the targets through the base class.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.stage.MatchController;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;

public final class ShieldSkill extends BaseSkill {

	public ShieldSkill(GameWorld scene, BoardTile[] targets) {
		super(scene, targets, 4);

		this.setActive(true);
		// Made at the origin; prepareLayout below moves it through setPosition.
		this.createSprite(0, 0, MathUtil.randomIntInRange(100, 103));
		this.baseSize = 8.0f;
		this.sizeStart[0] = 8.0f;
		this.sizeEnd[0] = 15.0f;
		this.radius = 20;
		this.prepareLayout();

		BoardTile[] neighbours = scene.tileMap.getNeighbours(targets[0]).toArray(new BoardTile[0]);
		// The targets themselves are not registered: the base constructor registers only for type
		// 1.
		applyTargets(scene, neighbours, true);
	}

	public final void select(int deltaMs) {
		// For type 4 the base select only refreshes visibility, so the sprite advances here.
		super.select(deltaMs);
		this.updateSprite(deltaMs);
	}

	public final void onComplete(Tween tween) {
		// The base handler does nothing for type 4; the removal below comes from this override.
		super.onComplete(tween);
		MatchController gpu = (MatchController) this.getHost();
		gpu.removeAction(this.scene, this);
		SoundManager.playSound(78, GLLib.getScreenWidth() >> 1);
	}

	public final void spawnGlowDefault(float x, float y, float z) {
		super.spawnGlow(x, y, z, 8);
	}

	public final void activate(GameWorld scene) {
		BoardTile[] neighbours = scene.tileMap.getNeighbours(this.targets[0]).toArray(new BoardTile[0]);
		// Neighbours are released before the base call, which clears occupants of the targets and
		// removes the entity.
		applyTargets(scene, neighbours, false);
		super.activate(scene);
	}

	public final void updateEntity() {
		// Replaces the base drawing: only the sprite is queued, and only while visible.
		if (!this.visible) return;
		this.playSprite();
	}

	public final void prepareLayout() {
		BoardTile tile = this.targets[0];
		float x = tile.coords[2];
		float y = tile.coords[3] + 64;
		float z = tile.coords[5];
		if (tile.isCaptured()) {
			float[] xyz = tile.link.getNodePosition(7);
			// A captured tile lifts the skill and glow by node 7's height, as in setTargets.
			z += xyz[2];
		}
		this.setPosition(x, y, z);
		this.spawnGlowDefault(x, y, z);
	}
}
