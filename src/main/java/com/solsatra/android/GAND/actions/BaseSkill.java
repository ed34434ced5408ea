/*
 * Keeps one game entity that claims board tiles for a timed effect, with a sprite, an optional
 * glow and tween-driven fade values. Static pending lists are shared by all instances: queueTarget
 * records the slot-0 occupant of a tile and starts its removal, and flushPending later respawns
 * each recorded id in the home city. An instance is built on the current city, placed from its
 * targets and advanced by select each frame. isHeld starts the finishing fade, the alpha tween
 * calls back onComplete when it ends, and activate releases the tiles and leaves the scene.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.listener.ModelHitTester;
import com.solsatra.android.GAND.listener.QuadHitTester;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.render.TransformedSprite;
import com.solsatra.android.GAND.stage.MatchController;
import com.solsatra.gllib.anim.AnimationPlayer;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

/**
 * Input callbacks from InputState and the tween callback from TweenListener both come back to this
 * object, which is why it passes itself as the listener.
 */
public class BaseSkill extends GameEntity implements InputState, TweenListener {

	// -- Shared static state -----------------------------------------------
	private static ArrayList<Integer> pendingIds    = new ArrayList<Integer>();
	/**
	 * queueTarget skips an occupant already in this list, so a piece queued with queueActor is
	 * neither recorded nor removed.
	 */
	private static ArrayList<MovingPiece>  pendingActors = new ArrayList<MovingPiece>();

	// -- Instance fields ----------------------------------------------------
	/** Alpha value animated by a tween, applied to the sprites. */
	protected  float[]  tweenAlpha   = { 255.0f };
	/**
	 * Each of these one-element arrays is handed by reference to GeomUtil.startTweenArrays in
	 * startAnimation. tweenAlpha runs toward alphaTarget and sizeStart toward sizeEnd.
	 */
	protected  float[]  alphaTarget  = { 0.0f };
	protected  float[]  sizeStart    = { 5.0f };
	protected  float[]  sizeEnd      = { 10.0f };

	protected  int      type;
	protected  BoardTile[]   targets;
	protected  float          baseSize;
	/**
	 * Milliseconds rolled by rollDuration from the minTime..maxTime range; 1000 until the first
	 * roll.
	 */
	protected  long           duration       = 1000L;
	public  boolean        active         = false;
	protected  boolean        animating      = false;
	/**
	 * isHeld starts the finishing sequence only while this, active and not finished all hold.
	 */
	public     boolean        autoFinish     = true;
	/**
	 * Passed to both tweens in startAnimation as their length.
	 */
	protected  int            animationTicks = 300;
	protected  TransformedSprite      glow;
	protected  ScaledSprite          sprite;
	/**
	 * Sign of the vertical step that OrbitSkill applies each frame; 0 until first set.
	 */
	protected  int            direction;
	public     boolean        hidden         = false;
	public     boolean        regular        = true;
	private    NodeRenderer     particles;
	/**
	 * Bounds for rollDuration, 700 and 1200 unless changed by setTimeRange or extendTimeRange.
	 */
	private    int            minTime        = 700;
	private    int            maxTime        = 1200;
	protected  boolean        looping;
	/**
	 * Set by isHeld so the finishing sequence runs once per activation; setActive(true) clears it.
	 */
	protected  boolean        finished;

	// -----------------------------------------------------------------------
	// Static helpers
	// -----------------------------------------------------------------------

	private static void applyTarget(GameWorld scene, BoardTile tile, boolean register) {
		// Registering leaves occupants alone. Unregistering also empties every occupant slot, from
		// 0 up to SpawnManager.getMaxDepth() - 1.
		tile.setRegistered(scene, register);
		if (!register) {
			int depth = SpawnManager.getMaxDepth();
			int i = 0;
			while (i < depth) {
				tile.putOccupant(null, i);
				i++;
			}
		}
	}

	public static void applyTargets(GameWorld scene, BoardTile[] tiles, boolean register) {
		int i = 0;
		while (i < tiles.length) {
			applyTarget(scene, tiles[i], register);
			i++;
		}
	}

	/**
	 * Only slot 0 of each tile is checked; occupants in deeper slots are not queued.
	 */
	public static void queueTargets(BoardTile[] tiles) {
		int i = 0;
		while (i < tiles.length) {
			queueTarget(tiles[i]);
			i++;
		}
	}

	public static void queueActor(MovingPiece piece) {
		pendingActors.add(piece);
	}

	public static void queueAllTargets(ArrayList<BoardTile> tiles) {
		int count = tiles.size();
		int i = 0;
		while (i < count) {
			queueTarget(tiles.get(i));
			i++;
		}
	}

	/**
	 * The count is read before the loop, so ids added by spawnRandom during the loop are not
	 * spawned in this pass, yet clear() below still drops them.
	 */
	public static void flushPending() {
		int count = pendingIds.size();

		// The spawn flag stays raised while the queued ids are respawned.
		SpawnManager.suppressSpawn = true;
		int i = 0;
		while (i < count) {
			// Each id is spawned in homeCity regardless of which city the piece was removed from.
			int id = (int) pendingIds.get(i);
			SpawnManager.getInstance()
					.spawnRandom(CityManager.getInstance().homeCity, id);
			i++;
		}
		SpawnManager.suppressSpawn = false;

		pendingIds.clear();
		// pendingActors is emptied here too, so pieces queued with queueActor stop shielding their
		// occupants once a flush has run.
		pendingActors.clear();
	}

	/**
	 * Returns the shared list itself, so callers' edits change the queue.
	 */
	public static ArrayList<MovingPiece> getPendingActors() {
		return pendingActors;
	}

	public static void clearPendingActors() {
		pendingActors.clear();
	}

	// -----------------------------------------------------------------------
	// Private helpers
	// -----------------------------------------------------------------------

	private static void queueTarget(BoardTile tile) {
		MovingPiece existing = tile.getOccupant(0);
		if (existing != null) {
			if (!pendingActors.contains(existing)) {
				// The id is stored before startRemoval so flushPending can recreate the piece.
				pendingIds.add(existing.entityId);
				existing.startRemoval();
			}
		}
	}

	// -----------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------

	public BaseSkill(int type) {
		// overlayStyle and mainLayer start null; subclasses that draw set mainLayer themselves,
		// and render needs overlayStyle set.
		super();
		this.type = type;
		this.overlayStyle = null;
		this.mainLayer = null;
		CityManager cityMgr = CityManager.getInstance();
		GameWorld world = cityMgr.currentCity;
		// Every skill attaches to currentCity at the origin, even when the second constructor then
		// assigns another scene.
		this.attach(world, 0.0f, 0.0f, 0.0f);
	}

	public BaseSkill(GameWorld scene, BoardTile[] targets, int type) {
		this(type);
		float x = 0.0f;
		float y = 0.0f;
		float z = 0.0f;
		this.scene = scene;
		this.targets = targets;

		// Types 1 and 9 need at least four targets and sit midway between targets 0 and 3.
		// z is coords[5] of target 0. The sum is halved as an int, so 10 and 15 give 12.
		switch (type) {
		// Registers all targets (their occupants remain) and zeroes the size tween pair, so the
		// size tween for this type stays at 0.
		case 1:
			applyToAllTargets(scene, true);
			x = (this.targets[0].coords[2] + this.targets[3].coords[2]) / 2;
			y = (this.targets[0].coords[3] + this.targets[3].coords[3]) / 2;
			z = this.targets[0].coords[5];
			createSprite((int) x, (int) y, 80);
			sizeStart[0] = 0.0f;
			sizeEnd[0] = 0.0f;
			break;

		case 9:
			// setActive runs before the sprite exists, so its tint step is skipped for this type.
			this.setActive(true);
			x = (this.targets[0].coords[2] + this.targets[3].coords[2]) / 2;
			y = (this.targets[0].coords[3] + this.targets[3].coords[3]) / 2;
			z = this.targets[0].coords[5];
			this.sprite = new ScaledSprite();
			this.sprite.setSprite(SpriteLoader.getSprite(6));
			int sheetIndex = MathUtil.randomIntInRange(104, 107);
			this.sprite.play(sheetIndex, -1);
			break;
		}

		// For types other than 1 and 9 the position remains (0, 0, 0) until a subclass or
		// setTargets moves it.
		this.setPosition(x, y, z);
	}

	// -----------------------------------------------------------------------
	// Updates
	// -----------------------------------------------------------------------

	public void select(int deltaMs) {
		this.updateVisibility();
		switch (this.type) {
		case 1:
			this.updateSprite(deltaMs);
			break;

		case 9:
			this.updateSprite(deltaMs);
			break;
		}
	}

	/**
	 * Does nothing when no sprite exists; the zoom scale is applied only when the factor differs
	 * from 1.
	 */
	public final void updateIcon(int sheetIndex) {
		if (this.sprite == null) return;
		this.sprite.play(sheetIndex, -1);
		if (GameConfig.zoomMaxFactor != 1.0f) {
			this.sprite.setScale(GameConfig.zoomMaxFactor);
		}
	}

	public final void updateSprite(int deltaMs) {
		// No null check: calling this before createSprite or after onComplete has cleared the
		// sprite for type 9 throws.
		this.sprite.update(deltaMs);
	}

	// -----------------------------------------------------------------------
	// Position / transform
	// -----------------------------------------------------------------------

	public void setPosition(float x, float y, float z) {
		super.setPosition(x, y, z);
		if (this.glow != null) {
			// The glow is kept 10 units above the entity; setPositionXY uses the same offset.
			this.glow.setPivot(x, y, z + 10.0f);
		}
		if (this.sprite != null) {
			AnimationPlayer player = this.sprite;
			// Coordinates are cast to int, so 12.7 becomes 12 on the sprite while the entity keeps
			// 12.7.
			player.x = (int) x;
			player.y = (int) y;
			player.z = (int) z;
		}
	}

	// -----------------------------------------------------------------------
	// Sprite management
	// -----------------------------------------------------------------------

	public final void spawnGlow(float x, float y, float z, int sheetIndex) {
		this.spawnGlowWithLayer(x, y, z, sheetIndex, -1);
	}

	public final void spawnGlowWithLayer(float x, float y, float z,
			int sheetIndex, int zLayer) {
		// The glow comes from SpritePool and must go back through removeGlow, not just be dropped.
		this.glow = SpritePool.obtainTransformed();
		this.glow.setSprite(SpriteLoader.getSprite(8));
		this.glow.play(sheetIndex, zLayer);
		if (GameConfig.zoomMaxFactor != 1.0f) {
			this.glow.setScale(GameConfig.zoomMaxFactor);
		}
		this.glow.setPivot(x, y, z);
	}

	public final void createSprite(int x, int y, int sheetIndex) {
		// Unlike the glow, this sprite is built with new rather than taken from the pool.
		this.sprite = new ScaledSprite();
		this.sprite.setSprite(SpriteLoader.getSprite(6));
		this.sprite.play(sheetIndex, -1);
		this.sprite.setPosition(x, y);
	}

	// -----------------------------------------------------------------------
	// Block logic
	// -----------------------------------------------------------------------

	public final void applyToAllTargets(GameWorld scene, boolean register) {
		// A skill with no targets does nothing here.
		if (this.targets != null) {
			int i = 0;
			while (i < this.targets.length) {
				applyTarget(scene, this.targets[i], register);
				i++;
			}
		}
	}

	// -----------------------------------------------------------------------
	// Animation
	// -----------------------------------------------------------------------

	public void startAnimation() {
		this.animating = true;
		// Only the alpha tween gets this as listener, so onComplete fires once per animation, when
		// the alpha tween ends; the size tween reports to nobody.
		GeomUtil.startTweenArrays(this.tweenAlpha, this.alphaTarget, 0, this.animationTicks, 0.0f, this);
		GeomUtil.startTweenArrays(this.sizeStart, this.sizeEnd, 0, this.animationTicks, 0.0f, null);
	}

	// -----------------------------------------------------------------------
	// Rendering
	// -----------------------------------------------------------------------

	public void render(Sprite renderable) {
		// The renderable is drawn 100 units above the entity. The hit tester taken is the last
		// attachment, so attachments must be non-empty and overlayStyle non-null.
		float z = this.getZ() + 100.0f;
		renderable.translate(this.getX(), this.getY(), z);
		this.overlayStyle.addItem(renderable, false, false);
		ModelHitTester hit = this.attachments.get(this.attachments.size() - 1);
		hit.handler = this;
		this.scene.addActiveWidget(hit);
	}

	public final void addRenderable(TileHitTester hit, boolean addHit, boolean select) {
		// Replaces main component slot 0; the hit tester joins the scene's active widgets only
		// when addHit is true.
		super.replaceMainComponent(hit, 0, select);
		if (addHit) {
			this.scene.addActiveWidget(hit);
		}
	}

	public final void setOverlay(QuadHitTester overlay) {
		super.setOverlay(overlay);
		this.scene.addActiveWidget(overlay);
	}

	public void onComplete(Tween tween) {
		switch (this.type) {
		// Type 1 ends fully faded (tint 0), releases its glow and passes the tween on to the host.
		case 1:
			this.active = false;
			if (this.sprite != null) {
				this.sprite.tint = 0;
			}
			this.removeGlow();
			if (this.getHost() != null) {
				this.getHost().onComplete(tween);
			}
			break;

		case 9:
			// Type 9 requires its host to be a MatchController. Clearing the sprite stops
			// updateEntity drawing it. Other types do nothing here.
			MatchController gpu = (MatchController) this.getHost();
			gpu.removeAction(this.scene, this);
			this.sprite = null;
			break;
		}
	}

	public void setTargets(BoardTile[] targets) {
		this.targets = targets;
		BoardTile firstTile = this.targets[0];
		int z = firstTile.coords[5];
		// A captured tile lifts the skill by the height of node 7 of its link.
		if(firstTile.isCaptured()) {
			float[] xyz = firstTile.link.getNodePosition(7);
			z += xyz[2];
		}
		if (this.targets.length < 4) {
			this.setPosition(firstTile.coords[2], firstTile.coords[3], z);
		} else {
			BoardTile last = this.targets[3];
			// Integer midpoint of targets 0 and 3: x values 100 and 161 give 130. With fewer than
			// four targets the first tile's x and y are used instead.
			int midX = (firstTile.coords[2] + last.coords[2]) / 2;
			int midY = (firstTile.coords[3] + last.coords[3]) / 2;
			this.setPosition(midX, midY, z);
		}
	}

	/**
	 * Keeps the current z; the glow and sprite follow with the same offsets as in setPosition.
	 */
	public final void setPositionXY(float x, float y) {
		super.setPositionXY(x, y);
		if (this.glow != null) {
			this.glow.setPivot(x, y, this.getZ() + 10.0f);
		}
		if (this.sprite != null) {
			AnimationPlayer player = this.sprite;
			int z = (int) this.getZ();
			player.x = (int) x;
			player.y = (int) y;
			player.z = z;
		}
	}

	// -----------------------------------------------------------------------
	// Interface implementations
	// -----------------------------------------------------------------------

	public boolean isPressed() {
		return false;
	}

	public boolean isReleased() {
		return false;
	}

	/**
	 * Despite the name, this call triggers finishing. With autoFinish true, active true and
	 * finished false it sets finished, restarts the fade from the current alpha to 0, notifies the
	 * host and returns true. Every later call returns false until setActive(true) clears finished.
	 */
	public boolean isHeld() {
		boolean result = true;
		if (!this.autoFinish || !this.active || this.finished) {
			result = false;
		} else {
			this.finished = true;
			this.alphaTarget[0] = 0.0f;
			this.startAnimation();
			if (this.getHost() != null) {
				this.getHost().onSkillFinished(this);
			}
			if (this.glow != null) {
				// The burst sprites come from the pool and are not kept here; they are made only
				// when a glow exists.
				TransformedSprite burst = SpritePool.obtainTransformed();
				burst.setSprite(SpriteLoader.getSprite(8));
				burst.play(37, 1);
				if (GameConfig.zoomMaxFactor != 1.0f) {
					burst.setScale(GameConfig.zoomMaxFactor);
				}
				burst.setPivot(this.getX(), this.getY(), this.getZ());

				// Second effect sprite at the same position
				ScaledSprite small = SpritePool.obtainScaled();
				small.setSprite(SpriteLoader.getSprite(8));
				small.play(38, 1);
				// The smaller effect plays at 0.8 times the zoom factor, e.g. 0.96 for a factor of
				// 1.2.
				small.timeScale = 0.8f * GameConfig.zoomMaxFactor;
				int x = (int) this.getX();
				int y = (int) this.getY();
				int z = (int) this.getZ();
				small.x = x;
				small.y = y;
				small.z = z;
			}
		}
		return result;
	}

	// -----------------------------------------------------------------------
	// Subclass hooks
	// -----------------------------------------------------------------------

	public void onAnimationEnd() {
	}

	public void prepareLayout() {
	}

	public void spawnGlowDefault(float x, float y, float z) {
		this.spawnGlow(x, y, z, 30);
	}

	// -----------------------------------------------------------------------
	// Lifecycle
	// -----------------------------------------------------------------------

	public final void removeGlow() {
		// The field is set to null after release, so a second call is harmless.
		if (this.glow != null) {
			SpritePool.releaseTransformed(this.glow);
			this.glow = null;
		}
	}

	public void activate(GameWorld scene) {
		// Targets are unregistered first, which also clears their occupant slots, before the
		// entity leaves the scene and gives back its glow.
		this.applyToAllTargets(scene, false);
		this.removeFromScene();
		this.removeGlow();
	}

	public final float getBoundsHeight() {
		float h;
		// Reports 0 for skills that never set a main layer instead of asking the base class.
		if (this.mainLayer != null) {
			h = super.getBoundsHeight();
		} else {
			h = 0.0f;
		}
		return h;
	}

	public void updateEntity() {
		// Draws when clamping is off or the entity is visible. The sprite is queued only for type
		// 9, and an active skill clears its overlay on every update.
		if (!this.clampEnabled || this.visible) {
			if (this.mainLayer != null) {
				RenderLayers.addDrawable(this.mainLayer, 3);
			}
			if (this.sprite != null && this.type == 9) {
				this.playSprite();
			}
			if (this.active && this.overlayStyle != null) {
				this.overlayStyle.clear();
			}
		}
	}

	// -----------------------------------------------------------------------
	// Activation / queries
	// -----------------------------------------------------------------------

	public final boolean isAnimating() {
		return this.animating;
	}

	public final boolean isActive() {
		return this.active;
	}

	public final boolean isFinished() {
		return this.finished;
	}

	public final boolean containsTarget(BoardTile tile) {
		boolean found = false;
		int i = 0;
		// Matches by reference, not equality, and needs targets to be non-null.
		while (i < this.targets.length) {
			if (this.targets[i] == tile) {
				found = true;
				break;
			}
			i++;
		}
		return found;
	}

	public final BoardTile[] getTargets() {
		return this.targets;
	}

	public final void queueOwnTargets() {
		if (this.targets != null) {
			int i = 0;
			while (i < this.targets.length) {
				queueTarget(this.targets[i]);
				i++;
			}
		}
	}

	public final void setTimeRange(int min, int max) {
		this.minTime = min;
		this.maxTime = max;
	}

	public final void extendTimeRange(int min, int max) {
		// Adds to the current bounds: the defaults 700/1200 extended by 100 and 300 give 800/1500.
		this.minTime += min;
		this.maxTime += max;
	}

	public final void rollDuration() {
		// Only updates duration; TimedSkill uses it as the delay of its next timer.
		this.duration = MathUtil.randomIntInRange(this.minTime, this.maxTime);
	}

	public void setActive(boolean active) {
		// Only activation resets state: finished and animating are cleared, the size goes back to
		// baseSize and both sprites get full tint 255. Passing false only clears the flag.
		this.active = active;
		if (this.active) {
			this.finished = false;
			this.animating = false;
			this.sizeStart[0] = this.baseSize;
			this.tweenAlpha[0] = 255.0f;
			if (this.sprite != null) {
				this.sprite.tint = (int) this.tweenAlpha[0];
			}
			if (this.glow != null) {
				this.glow.tint = (int) this.tweenAlpha[0];
			}
		}
	}

	public final void setLooping(boolean looping) {
		this.looping = looping;
	}

	public void setActiveFlag(boolean flag) {
		// Changes the flag alone, with none of setActive's resets; subclasses override both
		// separately.
		this.active = flag;
	}

	public final void spawnSpriteEffect() {
		// A pooled one-shot effect at the current position, truncated to int, and not kept by this
		// object.
		TransformedSprite effect = SpritePool.obtainTransformed();
		effect.setSprite(SpriteLoader.getSprite(8));
		effect.play(38, 1);
		int x = (int) this.getX();
		int y = (int) this.getY();
		int z = (int) this.getZ();
		effect.x = x;
		effect.y = y;
		effect.z = z;
	}

	public final void initParticles() {
		// The renderer is created once; later calls only move it to the current position.
		if (this.particles == null) {
			this.particles = new NodeRenderer();
			this.particles.setNodeByIndex(167);
		}
		this.particles.translate(this.position);
	}

	protected final void playParticles() {
		// Needs initParticles to have run first, since particles stays null until then.
		RenderLayers.addDrawable(this.particles, 112);
	}

	public final void playSprite() {
		RenderLayers.addDrawable(this.sprite, 107);
	}

	public String toString() {
		return this.getClass().getSimpleName();
	}
}
