/*
 * Launches one animated shot toward each extra piece of the owning stage and returns to an idle
 * state once every shot is done. onEnter builds a SelectionState per piece, with the piece's tile
 * as destination and a start up to two tiles away, and starts a tween of slotA toward that tile.
 * update copies the tweened position into each sprite and drops shots marked finished, and draw
 * queues the sprites. onExit restores the HUD through DefaultTask, plays the match animations and
 * unhalts the pieces.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.MatchController;
import com.solsatra.android.GAND.stage.SelectionState;

import java.util.ArrayList;

public final class HomingShotTask extends DefaultTask {

	private ArrayList shots = new ArrayList();

	public final void onEnter() {
		TileMap map = CityManager.getInstance().currentCity.tileMap;
		for (int i = 0; i < owner.getExtraElements().size(); i++) {
			MovingPiece p = (MovingPiece) owner.getExtraElements().get(i);
			SelectionState rt = new SelectionState();
			BoardTile c = p.currentPiece;
			short x = c.coords[2];
			short y = c.coords[3];
			short z = c.coords[5];
			rt.slotC.x = x;
			rt.slotC.y = y;
			rt.slotC.z = z;
			// 沿四个方向找两格外第一个可用的格子作为起点，找不到则从原位出发
			int side = 0;
			while (true) {
				// Reaching 4 means no side had an enabled tile. side is reset to 0, so the sprite
				// uses side 0's animation, and the start stays equal to the destination, so the
				// tween has no distance to cover.
				if (side >= 4) {
					side = 0;
					break;
				}
				BoardTile tile = map.getDirectionalTile(map.getDirectionalTile(c, side), side);
				if (tile.isEnabled()) {
					x = tile.coords[2];
					y = tile.coords[3];
					z = tile.coords[5];
					break;
				}
				side++;
			}
			rt.slotB.x = x;
			rt.slotB.y = y;
			rt.slotB.z = z;
			// 创建子弹精灵
			rt.mesh = new ScaledSprite();
			rt.mesh.setData(SpriteLoader.getSprite(6));
			SpriteLoader.getSprite(6).setCullable(false);
			int idx = 0;
			switch (side) {
				case 0: idx = 18; break;
				case 1: idx = 19; break;
				case 2: idx = 16; break;
				case 3: idx = 17; break;
			}
			rt.mesh.play(idx, -1);
			rt.mesh.x = (int)rt.slotB.x;
			rt.mesh.y = (int)rt.slotB.y;
			rt.mesh.z = (int)rt.slotB.z;
			// slotB keeps the start point, and slotA is the moving copy the tween writes to.
			// update reads slotA each frame.
			rt.slotA.copy(rt.slotB);
			GeomUtil.startTweenCallback(rt.slotA, rt.slotC, 0, 5000, 0, rt);
			this.shots.add(rt);
		}
	}

	public final void update(int dt) {
		for (int i = 0; i < shots.size(); i++) {
			SelectionState rt = (SelectionState) shots.get(i);
			rt.mesh.update(dt);
			rt.mesh.x = (int)rt.slotA.x;
			rt.mesh.y = (int)rt.slotA.y;
			rt.mesh.z = (int)rt.slotA.z;
		}
		for (int i = 0; i < this.shots.size(); i++) {
			SelectionState rt = (SelectionState) shots.get(i);
			if (rt.finished) {
				shots.remove(rt);
				// Stepping back keeps the element that shifted into the removed index from being
				// skipped.
				i--;
			}
		}
		// With no extra elements the list is empty on the first update, which switches to idle at
		// once.
		if (this.shots.isEmpty())
			this.owner.setState(new IdleStage());
	}

	public final void onExit() {
		super.onExit();
		((MatchController) super.getHost()).playInAnimations();
		for (int i = 0; i < this.owner.getExtraElements().size(); i++) {
			MovingPiece p = (MovingPiece) this.owner.getExtraElements().get(i);
			p.setHalted(false);
		}
	}

	public final boolean isApplicable(BoardTile boardTile) {
		return false;
	}

	public final void draw() {
		for (int i = 0; i < shots.size(); i++) {
			SelectionState rt = (SelectionState) shots.get(i);
			RenderLayers.addDrawable(rt.mesh, 107);
		}
	}

	public final boolean isPressed() {
		return false;
	}

	public final boolean isReleased() {
		return false;
	}

	public final boolean isHeld() {
		return false;
	}

	public HomingShotTask(GameStage eventHandler) {
		super(eventHandler);
	}
}
