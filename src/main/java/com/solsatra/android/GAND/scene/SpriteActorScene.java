/*
 * Shows a sprite animation over a Unit, then lets the player drag the unit. onEnter builds the
 * sprite at the unit's screen position and starts it; update rescales and advances it, draw queues
 * it on layer 116 outside offscreen mode, and onExit resets and drops it. isReleased starts the
 * drag only once the animation has finished while input is still held; an earlier release, or any
 * isHeld call, finishes the switch instead.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.screen.ContainerWidget;
import com.solsatra.android.GAND.screen.DialogScreen;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.OfflineStoreScreen;
import com.solsatra.android.GAND.screen.ScreenManager;

public final class SpriteActorScene extends BaseActionState {

	private ScaledSprite sprite;
	private Unit actor;

	public SpriteActorScene(Unit actor) {

		super(actor);
		this.actor = actor;
	}

	@Override
	public final void onUpdate() {

		// Calling onEnter here builds a new sprite and restarts its animation. It also resumes the
		// dialog and container screens again.
		onEnter();
	}

	@Override
	public final void update(int diff) {

		actor.behaviour.updateAll();

		/**scales the sprite accordingly to the current zoom level **/

		sprite.setScale(1 / CityManager.getInstance().cityView.getScale());
	   	sprite.update(diff);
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
		
		if(!RenderLayers.isOffscreenMode()) {
			
			RenderLayers.addDrawable(sprite, 116);
		}
	}

	@Override
	public final boolean isPressed() {

		return true;
	}

	@Override
	public final boolean isReleased() {

		GameWorld world = CityManager.getInstance().currentCity;
		
		 // While the world is paused nothing happens and true is returned.
		 if(world.paused) return true;
		 
		if (!InputManager.isReleased() && InputManager.isActive()) {
			//once the sprite animation has finished, starts the drag for the actor and marks it as the pending building
			if (sprite.isFinished()) {

				if (OfflineStoreScreen.getInstance().running) {

					OfflineStoreScreen.getInstance().resume();
				}
				world.pendingBuilding = actor;
				world.resumeFromPause(false);
				actor.savePosition();
				actor.beginDrag();
				world.lastBuilding = null;
			}
		} else {		
				// Reached when input was released or is no longer active. The switch finishes and
				// lastBuilding is cleared without starting a drag.
				actor.finishSwitch(true, true);
				world.lastBuilding = null;
		}

		return true;
	}

	@Override
	public final boolean isHeld() {

		actor.finishSwitch(true, true);
		CityManager.getInstance().currentCity.lastBuilding = null;
		
		return true;
	}

	@Override
	public final void onEnter() {
		DialogScreen.getInstance().resume();
		ContainerWidget.getInstance().resume();
		
		// e holds screen x, y and z; each is truncated to int, so 12.7 becomes 12.
		float[] e = actor.toScreenCoords(actor.getRenderMode());

		sprite = new ScaledSprite();
		sprite.setData(SpriteLoader.getSprite(8));
		sprite.x = (int) e[0];
		sprite.y = (int) e[1];
		sprite.z = (int) e[2];

		sprite.play(9, 1);
	}

	@Override
	public final void onExit() {

		sprite.reset();

		// Once onExit has run, update, draw and isReleased need a fresh onEnter before they can
		// run again, since each of them dereferences the sprite.
		sprite = null;
	}
}
