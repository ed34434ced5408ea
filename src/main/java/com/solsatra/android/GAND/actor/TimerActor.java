/*
 * A wandering actor that fades in or out over a fixed duration and can flash through a grey tint.
 * resetTimer sets the fade's end time. Each select before finished interpolates mainLayer.alpha
 * from alphaFrom toward alphaTo, adding or removing the overlay widget in the home city when a
 * fade ends. startPulse starts a tween on scratch[0], which begins at 255, and syncPosition copies
 * that value into the tint each frame until onComplete clears the flag. Static lists hold unit
 * templates and one spawn record per non-remote actor.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.MaterialTable;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.scene.TeleportBehavior;
import com.solsatra.android.GAND.stage.BonusScene;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.particle.ParticleEmitter;

import java.util.ArrayList;

public final class TimerActor extends Wanderer implements TweenListener, Cloneable {
	private static final ArrayList<Point2> unitTemplates = new ArrayList<>();
	public static final ArrayList<Vec2> spawnRecords = new ArrayList<>();
	public Indicator leftChild;
	public Indicator rightChild;
	public boolean finished;
	public boolean isCharged;
	public boolean isBoss;
	public boolean facingRight;
	public boolean isRemote;
	public boolean fadingOut;
	public boolean fadingIn;
	public int alphaFrom;
	public int alphaTo;
	public float scale;
	public Vec2 positionOffset;
	public ParticleEmitter textureRef;
	private boolean soundEnabled;
	private long startTime;
	private long durationMs;
	private Tween pulseTween;

	/**
	 * Defaults are set first, then isBoss, isRemote and facingRight are overwritten from the
	 * arguments; fades last 1000 ms.
	 */
	public TimerActor(boolean facing, boolean remote, boolean boss) {
		super(4);
		this.positionOffset = new Vec2();
		this.isCharged = false;
		this.isRemote = false;
		this.facingRight = false;
		this.isBoss = false;
		this.durationMs = 1000L;
		this.finished = false;
		this.fadingOut = false;
		this.fadingIn = false;
		this.soundEnabled = true;
		this.isBoss = boss;
		this.isRemote = remote;
		this.facingRight = facing;
		if (!remote) {
			// Each non-remote actor appends one fresh Vec2 to the static spawnRecords, so that
			// list grows with every local construction.
			spawnRecords.add(new Vec2());
		}
		this.scale = Indicator.measureHeight();
	}

	/**
	 * index must lie between 0 and the count minus 1, or ArrayList.get throws.
	 */
	public static Point2 getUnitTemplate(int index) {
		return unitTemplates.get(index);
	}

	public static void addUnitTemplate(Point2 template) {
		unitTemplates.add(template);
	}

	public static int getUnitTemplateCount() {
		return unitTemplates.size();
	}

	public static int getSlotCount() {
		return 3;
	}

	/**
	 * While mainLayer.useColorOverride is set, scratch[0] is truncated and used as the same grey
	 * on all three channels; for example, 127.6 becomes 127, 127, 127.
	 */
	private void syncPosition() {
		if (this.mainLayer.useColorOverride) {
			int gray = (int) this.scratch[0];
			this.setTint(gray, gray, gray);
		}

	}

	@Override
	public final void select(int time) {
		if (!this.finished) {
			this.syncPosition();
			super.select(time);
			if (this.fadingOut || this.fadingIn) {
				// Alpha moves from alphaFrom to alphaTo over durationMs.
				int value = (int) GLLib.interpolate(this.alphaFrom, this.alphaTo, this.durationMs,
						(float) this.durationMs - (this.startTime - TimerManager.getCurrentTime()));
				// A fade-out ends at 0 or below: finished then stops all later work in select,
				// including super.select, and the overlay leaves every layer of the home city.
				if (value <= 0 && this.fadingOut) {
					this.finished = true;
					this.fadingOut = false;
					CityManager.getInstance().homeCity.removeWidgetEverywhere(this.overlay);
					value = 0;
				}

				int alpha;
				// A fade-in ends at 255 or above: alpha is clamped to 255 and the overlay is added
				// to layer 0.
				if (value >= 255 && this.fadingIn) {
					this.fadingIn = false;
					CityManager.getInstance().homeCity.addWidgetToLayer(this.overlay, 0, false);
					alpha = 255;
				} else {
					alpha = value;
				}

				this.mainLayer.alpha = alpha;
			}

		}
	}

	@Override
	public final void onComplete(Tween tween) {
		// Only the tween held in pulseTween ends the flash: the override is switched off,
		// scratch[0] becomes -1 and the reference is cleared; other tweens are ignored.
		if (this.pulseTween == tween) {
			this.setLayersFlag(false);
			this.scratch[0] = -1.0F;
			this.pulseTween = null;
		}

	}

	@Override
	public final void init(GameWorld world) {
		super.init(world);
		this.leftChild = new Indicator();
		this.leftChild.reset();
		this.rightChild = new Indicator();
		Indicator right;
		(right = this.rightChild).reset();
		// Only the right indicator gets material 93, on its first bone.
		Material material = MaterialTable.getMaterial(93);
		right.mainLayer.node.bones[0].material = material;

		float factor;
		// Bosses are scaled by 1.5. With the overlay enabled, the scale is replaced by 3 for
		// normal actors and 4.5 for bosses, which keeps the 1.5 ratio.
		if (this.isBoss) {
			factor = 1.5F;
			this.mainLayer.node.setScale(factor, factor, factor);
		}

		if (RenderLayers.isOverlayEnabled()) {
			factor = 3.0F;
			if (this.isBoss) {
				factor = 4.5F;
			}

			this.mainLayer.node.setScale(factor, factor, factor);
		}

	}

	public final void resetTimer() {
		// The fade ends durationMs from now; call this when a fade starts, so that select measures
		// elapsed time from 0.
		this.startTime = TimerManager.getCurrentTime() + this.durationMs;
	}

	@Override
	public final void setupView() {
		this.changeState(new TeleportBehavior(this));
	}

	@Override
	public final void chooseDirection() {
		super.chooseDirection();
		this.updateOffset();
	}

	public final void setVelocity(float x, float y) {
		this.velocity.x = x;
		this.velocity.y = y;
	}

	public final void updateOffset() {
		this.positionOffset.set(this.getX(), this.getY());
	}

	public final BonusScene getMover() {
		// The host must be a BonusScene, or the cast throws.
		return (BonusScene) super.getHost();
	}

	public final com.solsatra.android.GAND.scene.Wanderer getHud() {
		return (com.solsatra.android.GAND.scene.Wanderer) super.pollPendingState();
	}

	public final void aimAt(float x, float y) {
		// Velocity is pointed at (x, y) and normalized before it is scaled, so the speed is
		// exactly the random value from 300 to 400.
		this.velocity.x = x - this.getX();
		this.velocity.y = y - this.getY();
		this.velocity.normalize();
		float speed;
		this.velocity.x *= speed = MathUtil.randomIntInRange(300, 400);
		Vec2 v;
		(v = this.velocity).y *= speed;
	}

	public final void startPulse() {
		// An earlier pulse is stopped and then replaced, so only the new tween can end the flash
		// in onComplete.
		if (this.pulseTween != null) {
			this.pulseTween.running = false;
		}

		this.setLayersFlag(true);
		this.scratch[0] = 255.0F;
		this.syncPosition();
		this.pulseTween = GeomUtil.startTweenArrays(this.scratch, new float[] { 1000.0F }, 0, 100.0F, 0.0F,
				this);
		// soundEnabled lets a boss pulse silence the pulses it triggers on other actors.
		if (this.soundEnabled) {
			SoundManager.playSound(67, GLLib.getScreenWidth() >> 1);
		}

		// A boss calls isPressed on the current state of each non-boss in the highlight list, with
		// that actor's sound off during the call; every entry must be a TimerActor, or the cast
		// throws ClassCastException.
		if (this.isBoss) {
			ArrayList<GameEntity> entities = this.scene.getHighlightList(false);
			int size = entities.size();

			for (int i = 0; i < size; ++i) {
				TimerActor other;
				if (!(other = (TimerActor) entities.get(i)).isBoss) {
					other.soundEnabled = false;
					other.getCurrentState().isPressed();
					other.soundEnabled = true;
				}
			}
		}

	}
}
