/*
 * Runs a type 5 skill that claims target tile 0 and its neighbours until a random countdown of
 * pendingCount runs out. The constructor flags and registers every neighbour. startAnimation draws
 * a random amount off pendingCount. While any remain it only asks the host to remove the action;
 * once none remain it also plays the effect, releases the glow, plays sound 78 and unregisters
 * targets and neighbours. activate releases the same tiles through the base class and the
 * neighbour loop.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.stage.MatchController;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;

public final class CollectSkill extends BaseSkill {

	public int pendingCount = 0;

	public CollectSkill(GameWorld scene, BoardTile[] targets) {
		super(scene, targets, 5);

		this.setActive(true);
		this.baseSize = 8.0f;
		this.sizeStart[0] = 8.0f;
		this.sizeEnd[0] = 15.0f;

		// The base constructor sets no position for type 5, so these values are passed to
		// setPosition in the order coords[2], coords[3] + 64, coords[5].
		float z = this.targets[0].coords[2];
		float y = this.targets[0].coords[3] + 64;
		float x = this.targets[0].coords[5];
		this.radius = 20;
		this.setPosition(z, y, x);

		BoardTile[] neighbours = scene.tileMap.getNeighbours(this.targets[0]).toArray(new BoardTile[0]);
		int i = 0;
		while (i < neighbours.length) {
			BoardTile neighbour = neighbours[i];
			int flags = neighbour.state;
			// Sets bit 0x400 and keeps the tile's other state bits.
			neighbour.state = flags | 0x400;

			neighbour.setRegistered(scene, true);
			i++;
		}

		this.animationTicks = 300;
	}

	public final void activate(GameWorld scene) {
		super.activate(scene);
		BoardTile[] neighbours = scene.tileMap.getNeighbours(this.targets[0]).toArray(new BoardTile[0]);
		int i = 0;
		while (i < neighbours.length) {
			BoardTile neighbour = neighbours[i];
			// Neighbours were registered but are not targets, so the base activate does not
			// release them; this loop does.
			neighbour.clearBurning();
			neighbour.setRegistered(scene, false);
			i++;
		}
	}

	/**
	 * Replaces the base fade completely: no tweens start and animating stays false.
	 */
	public final void startAnimation() {
		GameWorld cityInst = CityManager.getInstance().homeCity;
		MatchController gpu;

		if (this.pendingCount > 0) {
			// Draws a value between 1 and pendingCount. With pendingCount 3 and a draw of 2, one
			// remains, so the action is removed early and the tiles stay registered.
			int collected = MathUtil.randomIntInRange(1, this.pendingCount);
			this.pendingCount -= collected;
			if (this.pendingCount > 0) {
				gpu = (MatchController) this.getHost();
				gpu.removeAction(cityInst, this);
				return;
			}
			// The effect plays only when a positive count has just reached zero; a count already
			// at 0 skips it.
			this.spawnSpriteEffect();
		}

		gpu = (MatchController) this.getHost();
		gpu.removeAction(cityInst, this);
		this.removeGlow();
		// The second argument is half the screen width, e.g. 360 on a 720-pixel screen.
		SoundManager.playSound(78, GLLib.getScreenWidth() >> 1);

		int i = 0;
		while (i < this.targets.length) {
			// Unregistered with setRegistered directly, so, unlike activate, occupant slots are
			// not emptied.
			this.targets[i].setRegistered(cityInst, false);
			i++;
		}

		BoardTile[] neighbours = cityInst.tileMap.getNeighbours(this.targets[0]).toArray(new BoardTile[0]);
		i = 0;
		while (i < neighbours.length) {
			BoardTile neighbour = neighbours[i];
			neighbour.clearBurning();
			neighbour.setRegistered(cityInst, false);
			i++;
		}
	}
}
