/*
 * Plays a timed script on a group battle stage. After an initial wait it turns the tiles connected
 * to the target piece into queued TimedSkills, releases them onto the board one per interval, then
 * switches the host back to its default state. update drives this through the stage counter and
 * the elapsedMs and stageDelayMs pair. onExit arms every host element before DefaultTask's exit
 * runs.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actions.TimedSkill;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.GroupBattleScene;

import java.util.ArrayList;

public class TimedSequenceTask extends DefaultTask {

	// 当前步骤编号
	private int stage = 0;
	private MovingPiece target;
	private ArrayList pendingCells = new ArrayList();
	private long stageDelayMs = 4000L;
	private int elapsedMs;

	public TimedSequenceTask(GroupBattleScene eventHandler, MovingPiece target) {
		super(eventHandler);
		this.target = target;
	}

	public void update(int dt) {
		super.update(dt);
		elapsedMs += dt;
		// The first step waits until 4000 of accumulated dt. Retries and releases reset elapsedMs
		// and set the delay to 500, so a failed stage 0 at 4000 tries again after 500 more.
		if (elapsedMs >= this.stageDelayMs) {
			switch (stage) {
				case 0:
					MovingPiece piece = this.target;
					boolean doneStage = false;
					if (piece.state == 0) {
						GameStage host = getHost();
						int limit = host.getMaxCount();
						GameWorld city = CityManager.getInstance().currentCity;
						TileMap tileMap = city.tileMap;
						BoardController controller = tileMap.renderer;
						BoardTile chosen = tileMap.findOpenTile(piece.currentPiece);
						controller.collectConnected(chosen, tileMap, limit + 1, this.pendingCells);
						// The piece's own open tile is dropped if collectConnected returned it,
						// leaving only the neighbours to become skills.
						this.pendingCells.remove(chosen);
						if (!this.pendingCells.isEmpty()) {
							// 把朝向上的格子排到最前
							int idx = this.pendingCells.indexOf(tileMap.getTileAround(tileMap.findOpenTile(piece.currentPiece), piece.getFacing()));
							// indexOf gives -1 when the facing tile was not collected, and then
							// the order is left as it was.
							if (idx >= 0 && idx < this.pendingCells.size())
								this.pendingCells.add(0, this.pendingCells.remove(idx));
							int total = this.pendingCells.size();
							for (int i = 0; i < total; i++) {
								BoardTile tile = (BoardTile) this.pendingCells.get(i);
								BoardTile[] group = tileMap.getTileGroup(tile);
								BoardTile[] copy = new BoardTile[group.length];
								// Each skill holds its own array, separate from the one
								// getTileGroup returned.
								System.arraycopy(group, 0, copy, 0, group.length);
								TimedSkill skill = new TimedSkill(city, copy, 2);
								skill.updateIcon(92);
								skill.setTargets(copy);
								host.enqueue(skill);
							}
							this.pendingCells.clear();
							piece.setHalted(true);
							doneStage = true;
						}
					}
					// Advancing does not reset elapsedMs, so stage 1 runs on the very next update.
					// A piece state other than 0, or an empty neighbour list, retries after 500.
					if (doneStage) {
						stage++;
						break;
					}
					this.elapsedMs = 0;
					this.stageDelayMs = 500L;
					break;
				case 1:
					GameStage stage1 = getHost();
					if (stage1.getQueueSize() > 0) {
						BaseSkill sk = (BaseSkill) stage1.pollQueue();
						GameWorld scene = this.target.scene;
						sk.applyToAllTargets(scene, true);
						sk.queueOwnTargets();
						stage1.addElement(sk);
						scene.addEntity(sk);
						elapsedMs = 0;
						stageDelayMs = 500L;
						break;
					}
					// This path also keeps elapsedMs, so stage 2 switches state on the next
					// update. Stage 3 and above fall to default and do nothing.
					stage++;
					break;
				case 2:
					this.getHost().setState(this.getHost().createDefaultState());
					stage++;
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Every host element must be a BaseSkill, or the cast fails. Each one gets a hit zone over its
	 * targets and is activated with a 500 to 1200 time range before showHint.
	 */
	public void onExit() {
		GameStage stage = getHost();
		int cnt = stage.getElements().size();
		for (int i = 0; i < cnt; i++) {
			BaseSkill sk = (BaseSkill) stage.getElements().get(i);
			BoardTile[] targets = sk.getTargets();
			TileHitTester zone = new TileHitTester(sk);
			zone.setTiles(targets);
			sk.addRenderable(zone, true, true);
			sk.setActive(true);
			sk.setTimeRange(500, 1200);
		}
		stage.showHint();
		super.onExit();
	}
}
