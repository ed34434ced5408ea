/*
 * Runs a looping type 2 skill whose sprite fades out and then reappears after a random delay.
 * After isHeld starts the fade, onComplete calls onAnimationEnd, which clears active, releases the
 * glow and, when looping, starts a one-shot timer for a freshly rolled duration. When that timer
 * expires, onExpired calls setActive(true), which resets the fade values and spawns a new glow,
 * and asks the host to show a hint. activate drops any pending timer.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;
import com.solsatra.gllib.timer.TimerManager;

public final class TimedSkill extends BaseSkill implements TimerCallback {

	private Timer timer;

	public TimedSkill(GameWorld scene, BoardTile[] targets, int type) {
		// The type argument is not used; 2 is passed, so the type checks below hold for this
		// class.
		super(scene, targets, 2);
		this.setLooping(true);
		// setActiveFlag rather than setActive, so the first showing has full tint and no glow.
		this.setActiveFlag(true);
		// The base constructor leaves type 2 at the origin, so the sprite starts at (0, 0).
		this.createSprite(0, 0, 80);
		this.radius = 50;
	}

	public final void select(int deltaMs) {
		super.select(deltaMs);

		// The base select already advanced the sprite once for types 1 and 9; for type 2 it only
		// refreshed visibility.
		if (this.type != 2) return;

		if (this.animating && this.active) {
			// A glow exists only once setActive(true) has spawned it, and onAnimationEnd clears
			// active before removing it.
			this.sprite.tint = (int) this.tweenAlpha[0];
			if (this.glow != null) {
				this.glow.tint = (int) this.tweenAlpha[0];
			}
		}

		// Advanced every frame, even while inactive and hidden by updateEntity.
		this.updateSprite(deltaMs);
	}

	public final void onComplete(Tween tween) {
		if (this.type != 2) return;

		// Ending the animation before notifying the host means the timer is already scheduled when
		// the host reacts.
		this.onAnimationEnd();
		this.animating = false;

		if (this.getHost() != null) {
			this.getHost().onComplete(tween);
		}
	}

	public final void onExpired(Timer timerObj) {
		// Without a host the skill stays inactive, but the timer reference is still dropped.
		if (this.getHost() != null) {
			this.setActive(true);
			this.getHost().showHint();
		}
		this.timer = null;
	}

	public final void activate(GameWorld scene) {
		super.activate(scene);
		// Only a skill waiting for its next showing has a timer; it is paused, reset and released.
		if (this.timer == null) return;
		this.timer.pause();
		this.timer.reset();
		this.timer = null;
	}

	public final void updateEntity() {
		super.updateEntity();
		// The base method draws first; the sprite is added only while visible and active, so it is
		// hidden during the wait.
		if (!this.visible || !this.active) return;
		if (this.type != 2) return;

		this.playSprite();
	}

	public final void onTick(Timer timerObj) {
		// No action on tick for timed skill
	}

	public final void onAnimationEnd() {
		super.onAnimationEnd();
		this.setActiveFlag(false);
		this.removeGlow();

		if (!this.looping) return;

		this.rollDuration();
		// The timer's callback is this object, so onExpired runs when the rolled duration ends.
		this.timer = TimerManager.createTimer((int) this.duration, -1, false, this);
	}

	public final void setActive(boolean flag) {
		super.setActive(flag);
		if (flag == true && this.type == 2) {
			// The glow pivot is 10 above the entity, the same offset setPosition uses.
			this.spawnGlowDefault(this.getX(), this.getY(), this.getZ() + 10.0f);
		}
	}

	public final void setActiveFlag(boolean flag) {
		super.setActiveFlag(flag);
		// Restores full tint without touching finished or animating, unlike setActive.
		if (flag == true) {
			this.tweenAlpha[0] = 255.0f;
			if (this.sprite != null) {
				this.sprite.tint = (int) this.tweenAlpha[0];
			}
		}
	}
}
