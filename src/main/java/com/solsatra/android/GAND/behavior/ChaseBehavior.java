/*
 * Moves a ParticleSkill through a timed two-point move when entered. When exited, it hangs a
 * scaled marker sprite on the actor and routes the actor's handlers to the owning stage. The host
 * must be a ChargeStage and the actor's current state a TimedActionState, or the casts fail.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.ChildSprite;
import com.solsatra.android.GAND.render.ProgressRing;
import com.solsatra.android.GAND.scene.TimedActionState;
import com.solsatra.android.GAND.stage.ChargeStage;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.actions.ParticleSkill;
import com.solsatra.gllib.GLLib;

public final class ChaseBehavior extends DefaultTask {
	private ParticleSkill actor;
	private BoardTile[] targets;
	private ProgressRing overlay;

	public ChaseBehavior(GameStage host, ParticleSkill actor,
			BoardTile[] targets, ProgressRing overlay) {
		super(host);
		this.actor = actor;
		this.targets = targets;
		this.overlay = overlay;
	}

	@Override
	public final void onEnter() {
		super.onEnter();
		TimedActionState state = (TimedActionState) this.actor
				.getCurrentState();
		Vec3 position = ((GameEntity) actor).position;
		// The end point keeps the actor's x and y. Its z is the absolute third value of the
		// particle matrix at index 1 plus the first target's coords[5]: -40 and 100 give z 140.
		state.setPoints(position, new Vec3(position.x, position.y, Math.abs(this.actor.particles
				.getMatrixAt(1)[2])
				+ this.targets[0].coords[5]));
		state.beginPhaseOne();
		SoundManager.playSound(97, GLLib.getScreenWidth() >> 1);
	}

	public final void retarget() {
		// Switches the host to its default state; the cast throws if the host is not a
		// ChargeStage.
		GameStage host = (ChargeStage) super.getHost();
		host.setState(host.createDefaultState());
	}

	@Override
	public final void onExit() {
		ChildSprite sprite = new ChildSprite(this.owner.getMarkerSprite(),
				this.owner.getMarkerFrame(), 779);
		sprite.scale = 1.5f;

		Vec3 position = ((GameEntity) actor).position;
		// The marker is offset from the actor's position by +300 in y and +150 in z.
		sprite.translate(position.x, position.y + 300.0f, position.z + 150.0F);
		sprite.setAnimation(this.overlay);
		// A fresh ItemGroup replaces any earlier overlay style before the marker is added to it.
		this.actor.overlayStyle = new ItemGroup(this.actor);
		this.actor.overlayStyle.addItem(sprite, false, true);
		this.actor.attachments.get(0).handler = this.owner;
		this.actor.overlay.handler = this.owner;
		((ChargeStage) super.getHost()).setHighlighted(((ChargeStage) super.getHost()).interactive);
		// Base exit runs last, after the stage has taken over the actor's handlers and its
		// highlight.
		super.onExit();
	}
}
