/*
 * Drops a TimerActor from high above the middle of the spawn points when entered. It then moves
 * queued BaseSkill actions into the stage and the city one at a time. After the first wait, each
 * later release comes 500 after the previous one. When the queue is empty at a deadline, the host
 * goes back to its default state.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.actor.TimerActor;
import com.solsatra.android.GAND.board.ActorManager;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.scene.TimedBonusScene;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.actions.BaseSkill;

public final class SpawnBehavior extends DefaultTask {
	private TimerActor scene;
	private BoardTile[] spawnPoints;
	private int elapsed;
	private long interval;
	
	public SpawnBehavior(GameStage host, TimerActor scene,
			BoardTile[] spawnPoints) {
		super(host);
		this.scene = scene;
		this.spawnPoints = spawnPoints;
	}

	@Override
	public final void update(int delta) {
		GameStage stage = super.getHost();
		if (!stage.paused) {
			this.elapsed += delta;
			if (this.elapsed >= this.interval) {
				if (stage.getQueueSize() > 0) {
					BaseSkill action = (BaseSkill) stage.pollQueue();
					stage.addElement(action);
					action.queueOwnTargets();
					CityManager.getInstance().currentCity.addEntity(action);
					this.elapsed = 0;
					this.interval = 500L;
				} else {
					stage.setState(stage.createDefaultState());
				}
			}
		}
	}

	@Override
	public final void onEnter() {
		super.onEnter();
		this.elapsed = 0;
		this.interval = 3000L;

		TimerActor scene = this.scene;
		scene.particleController = new ActorManager();
		scene.changeState(new TimedBonusScene(scene));

		// Midpoint of the first and fourth spawn points, so at least four are needed; coords[2]
		// values of 100 and 300 give x 200.
		int x = (this.spawnPoints[0].coords[2] + this.spawnPoints[3].coords[2]) / 2;
		int y = (this.spawnPoints[0].coords[3] + this.spawnPoints[3].coords[3]) / 2;

		Vec3 vec1 = new Vec3(x, y, 1200.0F);

		this.scene.setPositionFrom(vec1);
		TimedBonusScene state = (TimedBonusScene) this.scene.getCurrentState();
		Vec3 vec2 = ((GameEntity) this.scene).position;
		// The fall starts at z 1200 and ends 10 above the first spawn point's coords[5].
		vec1 = new Vec3(vec2.x, vec2.y, this.spawnPoints[0].coords[5] + 10);
		state.setPoints(vec2, vec1);
		state.beginPhaseOne();
		// This is the wait before the first release, counted from entering.
		this.interval = 5500L;
	}
}
