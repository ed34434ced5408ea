/*
 * Paces a timed round. After a first wait, it keeps picking a random pending SelectionMarker,
 * activating it unlocked and focusing it on the stage. Once the queue is empty, the host goes back
 * to its default state. Exiting hands the city's targets over to the stage as elements.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.TimedRoundMode;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class TimerBehavior extends DefaultTask {
	private int elapsed;
	private long interval;

	public TimerBehavior(GameStage owner) {
		super(owner);
	}

	@Override
	public final void update(int delta) {
		super.update(delta);
		TimedRoundMode stage = (TimedRoundMode) super.getHost();
		if (!stage.paused) {
			this.elapsed += delta;
			if (this.elapsed >= this.interval) {
				// The waits are 4000 before the first check, 700 after each pick and 400 between
				// retries while items are still busy. A round that is busy at 4000 is checked
				// again at 4400.
				if (TimedRoundMode.areAllItemsDone()) {
					if (stage.getQueueSize() == 0) {
						stage.setState(stage.createDefaultState());
					} else {
						int i = BaseSkill.getPendingActors().size();
						SelectionMarker positioner = (SelectionMarker) BaseSkill.getPendingActors()
								.get(MathUtil.randomIntInRange(0, i));
						positioner.isActive = true;
						// Left unlocked, and it becomes the stage's focused element under pointer
						// mode 1.
						positioner.isLocked = false;
						this.interval = 700L;
						this.elapsed = 0;
						stage.setPointerMode(1);
						stage.setFocusedElement(positioner);
					}
				} else {
					this.interval = 400L;
					this.elapsed = 0;
				}
			}
		}
	}

	@Override
	public final void onEnter() {
		super.onEnter();
		this.elapsed = 0;
		this.interval = 4000L;
	}

	/**
	 * Clears the pointer mode and focus first. Every entity of the current city must be a
	 * BaseSkill. Each one gets a hit tester, is completed, activated and added, and linkElements
	 * runs once after all are added.
	 */
	@Override
	public final void onExit() {
		GameStage stage = super.getHost();
		stage.setPointerMode(-1);
		stage.setFocusedElement(null);
		ArrayList<GameEntity> entities = CityManager.getInstance().currentCity.targets;
		int count = entities.size();
		for (int i = 0; i < count; i++) {
			BaseSkill positioner = (BaseSkill) entities.get(i);
			positioner.addRenderable(new TileHitTester(positioner), false, false);
			positioner.setHost(stage);
			positioner.setActive(true);
			stage.addElement(positioner);
		}
		stage.linkElements();
		super.onExit();
	}
}
