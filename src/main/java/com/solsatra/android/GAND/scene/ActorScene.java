/*
 * Drives one Unit while this state is active: update advances the unit's overlay style and
 * behaviour widgets, draw applies its render state, and a tap can hand the unit to the current
 * city for placement. Each message removes a widget, and once none remain the state unregisters
 * itself from ScreenManager.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.PowerUpScene;
import com.solsatra.android.GAND.screen.ScreenManager;

public final class ActorScene extends BaseActionState {

	private Unit actor;

	public ActorScene(Unit actor) {

		super(actor);
		this.actor = actor;
	}

	public ActorScene() {
	}

	@Override
	public final void onUpdate() {
	}

	@Override
	public final void update(int diff) {
		
		actor.overlayStyle.select(diff);
		actor.behaviour.updateAll();
	}

	@Override
	public final void onMessage(GroupNode event) {

		actor.behaviour.remove(event);
		
		if(actor.behaviour.widgets.size() ==0){
			ScreenManager.getInstance().removeListener(this);
		}
	}

	@Override
	public final void draw() {

		actor.applyRenderState();
	}

	@Override
	public final boolean isPressed() {

		return true;
	}

	@Override
	public final boolean isReleased() {

		return true;
	}

	@Override
	public final boolean isHeld() {

		if (InputManager.isTapped()) {
			// Only a mask result of exactly 1 starts placement; any other value ignores the tap,
			// and isHeld returns true either way.
			int temp = actor.computeMask(7);

			if (temp == 1) {

				GameWorld world = CityManager.getInstance().currentCity;
				world.pendingBuilding = actor;

				world.resumePlacement();
				actor.savePosition();
				actor.beginDrag();
				
				world.setScreen(new TapSelectState());
			}
		}

		return true;
	}

	@Override
	public final void onEnter() {

		int temp = actor.computeMask(26);

		// The layers flag is set only while some power-up is active and computeMask(26) yields 0
		// or 1.
		if (PowerUpScene.getInstance().isAnyActive() && (temp == 0 || temp == 1)) {

			actor.setLayersFlag(true);
		}

	}

	@Override
	public final void onExit() {
	}
}
