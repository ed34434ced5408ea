/*
 * Base behavior for a moving piece whose press is routed to its host stage. With a stage present,
 * a press resumes a visible offline store screen, applies accident effects to a non-interactive
 * stage and resets the stage to its default state if it is playing with nothing focused. For a
 * MatchController it also swaps the piece into a wrapped unit state and adds the indicator sprite
 * to the current city. On entry the stored rotation speed is restored.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actor.Indicator;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.screen.OfflineStoreScreen;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.MatchController;

public class ActionBehavior extends ActorBehavior {
	/**
	 * Starts at 90; ActionListenerBehavior overwrites it with the piece's live rotation speed when
	 * it hands over.
	 */
	public float savedSpeed;

	public ActionBehavior(MovingPiece e) {
		super(e);
		savedSpeed = 90.0f;
	}

	@Override
	public  final boolean isPressed() {
		// A press counts as consumed only when the piece has a host stage; with no stage the
		// result is false.
		boolean consumed = true;
		GameStage currentAction = getAction();
		if (currentAction != null) {
			if (OfflineStoreScreen.getInstance().isVisible()) {
				OfflineStoreScreen.getInstance().resume();
			}
			if (!currentAction.interactive) {
				AccidentManager.getInstance().applyAccidentEffects(
						currentAction, false);
			}
			if (currentAction.isPlaying()
					&& currentAction.getFocusedElement() == null) {
				currentAction.setState(currentAction.createDefaultState());
			}
			if (currentAction instanceof MatchController) {
				owner.changeState(MatchController.wrapUnit(getActor()));
				GameWorld world = CityManager.getInstance().currentCity;
				Indicator sprite = MovingPiece.getSprite();
				// The sprite is added and pointed at this piece only when the world's effects
				// don't hold it yet, so repeated presses don't add it twice.
				if (!world.effects.contains(sprite)) {
					sprite.animation = getActor();
					world.addEntity(sprite);
				}
				if (!currentAction.isPlaying()) {
					currentAction.setState(currentAction
							.createDefaultState());
				}
			}
			// Runs after the possible changeState above, so for a match stage the press reaches
			// the newly wrapped state; its result does not affect the return value.
			if (owner.getCurrentState().isPressed())
				;
		} else {
			consumed = false;
		}
		return consumed;

	}

	@Override
	public final boolean isReleased() {
		return false;
	}

	@Override
	public final boolean isHeld() {
		return false;
	}

	@Override
	public void onEnter() {
		super.onEnter();
		// State 7 keeps the current speed; any other state gets savedSpeed and a recomputed
		// velocity.
		if (getActor().state != 7) {
			getActor().rotationSpeed = savedSpeed;
			getActor().updateVelocity();
		}
	}
}
