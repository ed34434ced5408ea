package com.solsatra.android.GAND.stage;

import java.util.ArrayList;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actor.TimerActor;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.DefaultTask;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.scene.BounceBehavior;
import com.solsatra.android.GAND.scene.Wanderer;
import com.solsatra.gllib.math.MathUtil;

/**
 * Bonus scene -- spawns {@link TimerActor} items, each driven by a
 * {@link Wanderer}. Items fade out while the stage plays and fade back in on
 * phase switch. Extends {@link GameStage}.
 */
public class BonusScene extends GameStage {

	// -- Constructor -----------------------------------------------------------

	public BonusScene(int sceneId) {
		super(sceneId);
		introAnimation = 64;
		showTimer = false;
	}

	// -- Phase switching -------------------------------------------------------

	/** Switch phase — reset the highlighted items and fade them back in. */
	@Override
	public final void switchPhase(int phase) {
		super.switchPhase(phase);
		// Reads the home city's list, not the current city's. Every highlighted entity must be a
		// TimerActor or the cast throws.
		ArrayList<GameEntity> items = CityManager.getInstance().homeCity.getHighlightList(true);
		int count = items.size();
		for (int i = 0; i < count; i++) {
			TimerActor item = (TimerActor) items.get(i);
			item.resetTimer();
			item.finished = false;
			// alphaFrom holds the starting alpha and alphaTo the end value of the fade.
			item.alphaFrom = item.mainLayer.alpha;
			item.alphaTo = 255;
			item.fadingIn = true;
			item.fadingOut = false;
		}
	}

	/**
	 * Create the view for a spawned item.
	 */
	public Wanderer createView(TimerActor item) {
		return new BounceBehavior(item);
	}

	// -- GameStage overrides ---------------------------------------------------

	@Override
	/**
	 * Add an element to the scene -- attach a {@link Wanderer}.
	 */
	public final void addElement(GameEntity entity) {
		super.addElement(entity);
		// Every element added here must be a TimerActor.
		TimerActor item = (TimerActor) entity;
		Wanderer view = createView(item);
		item.addPendingState(view);
	}

	/**
	 * Spawn a new item.
	 */
	public final void spawnItem(boolean keepLeft, boolean randomSign) {
		TimerActor item = new TimerActor(false, keepLeft, randomSign);
		GameWorld world = CityManager.getInstance().currentCity;
		item.init(world);
		addElement(item);
		CityManager.getInstance().currentCity.addEntity(item);

		// Beyond the constructor argument, randomSign only decides whether the new item takes
		// focus.
		if (randomSign)
			setFocusedElement(item);
	}

	/**
	 * Reset all items — remove their children from the world.
	 */
	@Override
	public final void reset(GameWorld world) {
		int count = getElements().size();
		for (int i = 0; i < count; i++) {
			TimerActor item = (TimerActor) getElements().get(i);
			// Only the item's leftChild is removed here; the item itself is left to super.reset().
			GameEntity pair = item.leftChild;
			world.removeEntity(pair);
		}
		super.reset(world);
	}

	/**
	 * Enter a phase.
	 * <p>With cleanup, every item's view is marked with state 3 first.
	 */
	@Override
	public final void enterPhase(int phase, boolean cleanup) {
		// Views are marked before super.enterPhase() runs.
		if (cleanup) {
			int count = getElements().size();
			for (int i = 0; i < count; i++) {
				TimerActor item = (TimerActor) getElements().get(i);
				Wanderer view = item.getHud();
				view.markFinished(3);
				item.changeState(view);
			}
		}
		super.enterPhase(phase, cleanup);
	}

	// -- GameStage abstract implementations -----------------------------------

	@Override
	public final boolean hasElements() {
		// Looks at the extra list, not at the items.
		return !getExtraElements().isEmpty();
	}

	@Override
	/**
	 * Create the next behavior -- a {@link DefaultTask}.
	 */
	public final BaseBehavior createNextState() {
		return new DefaultTask(this);
	}

	/** Spawn one item, focus the first element and show the hint. */
	@Override
	protected void applyStepElements() {
		spawnItem(false, false);

		// Focuses the first element, which is not necessarily the item just spawned.
		setFocusedElement(getFirstElement());
		showHint();
	}

	@Override
	public final boolean startPlay() {
		boolean success = false;
		if (super.startPlay()) {
			// Elements are linked, then the first item is offset, then overlays are registered,
			// then the highlights fade.
			linkElements();

			offsetFirstItem();

			registerExtras();

			// Fade out highlighted items.
			ArrayList<GameEntity> items = CityManager.getInstance().homeCity.getHighlightList(true);
			for (int i = 0; i < items.size(); i++) {
				TimerActor item = (TimerActor) items.get(i);
				item.resetTimer();
				item.alphaFrom = item.mainLayer.alpha;
				// Fades from the current alpha down to 0.
				item.alphaTo = 0;
				item.fadingOut = true;
				item.fadingIn = false;
			}

			success = true;
		}

		return success;
	}

	/** Spawn elements. */
	@Override
	protected final void prepareElements() {
		spawnElements();

		// Count total items.
		maxCount = getExtraElements().size();
		// With no extras, no item is spawned and maxCount stays 0.
		if (maxCount <= 0) return;

		applyStepElements();
	}

	/**
	 * Move the first element 1000 units away from the first extra element on
	 * both axes, in a random direction.
	 */
	protected void offsetFirstItem() {
		int offset = MathUtil.randomIntInRange(-1, 1);
		// A zero draw becomes 1, so the item is always moved. Both axes share the sign: an extra
		// at (200, 300) with offset -1 gives (-800, -700).
		if (offset == 0) offset = 1;
		int ox = (int) getFirstExtraElement().getX();
		int oy = (int) getFirstExtraElement().getY();
		getFirstElement().setPositionXY(ox + 1000 * offset, oy + 1000 * offset);
		((TimerActor) getFirstElement()).updateOffset();
	}


	/**
	 * Register all item sprites.
	 */
	@Override
	protected final void registerExtras() {
		GameWorld world = CityManager.getInstance().currentCity;

		// Registers the items' overlays, not the extra elements.
		int itemCount = getElements().size();
		for (int i = 0; i < itemCount; i++) {
			GameEntity item = getElements().get(i);
			world.addActiveWidget(item.overlay);
		}
	}

	/** Show hint. Updates progress based on how many items remain. */
	@Override
	public final void showHint() {
		// maxCount is fixed at preparation, e.g. 4 items with 1 left gives (3, 4).
		setHintCount(this.maxCount - getElements().size(), this.maxCount);
		super.showHint();
	}

	/** Remove an element — also remove the extra element at the same index. */
	@Override
	public final void removeElement(GameEntity entity) {
		// Items and extras are parallel lists, so the index must be read before
		// super.removeElement() drops the item. Removing at the same index keeps the two lists
		// aligned.
		int index = getElements().indexOf(entity);
		if (index >= 0) {
			GameEntity spawnPoint = getExtraElements().remove(index);
			AccidentManager.getInstance().removeListener(spawnPoint);
			// The cast picks the GameStage overload of setHost.
			spawnPoint.setHost((GameStage) null);
		}
		super.removeElement(entity);
		showHint();
	}

	/** Given an item, find the extra element at the same index. */
	public final GameEntity findMatch(GameEntity item) {
		// Relies on items and extras staying index-aligned.
		int index = getElements().indexOf(item);
		if (index < 0) return null;
		return getExtraElements().get(index);
	}

}
