/*
 * An entity placed in the home city that holds three cost slots and one bonus slot, all read from
 * row tag of table 43. initWith loads the slots, registers the entity with the city and the
 * resource listeners, and builds the overlay sprites. Only position and tag are saved, so
 * loadFromTags re-reads every slot from the table through initWith. onResourceChanged rebuilds the
 * overlay only when the all-slots-affordable state flips. isHeld fills the shared OverlayScreen
 * and names this entity as its panel, and finish applies the slots, spawns the bonus and detaches
 * the entity from the scene and the listeners.
 */
package com.solsatra.android.GAND.rewards;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.ResourceListener;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.callbacks.Finishable;
import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.listener.ModelHitTester;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.screen.ItemUpgradeMenu;
import com.solsatra.android.GAND.screen.LayoutContainer;
import com.solsatra.android.GAND.screen.OverlayScreen;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class BonusRewardPanel extends GameEntity implements Finishable,
		InputState, ResourceListener {
	/**
	 * Readiness recorded at the last rebuildOverlay; onResourceChanged compares against it to skip
	 * rebuilds that would change nothing.
	 */
	private boolean wasReady;
	private int layoutId, rewardLevel;
	/**
	 * Loops assume exactly three entries, indices 0 to 2; they stay null until initWith runs, so
	 * allSlotsReady would throw before then.
	 */
	private DropTable[] slots = new DropTable[3];
	private DropTable bonusSlot;

	private void rebuildOverlay() {
		ItemGroup container = this.overlayStyle;
		// Clearing first keeps repeated rebuilds from stacking sprites, and wasReady is reset so
		// it always matches whether the ready sprite was added.
		container.clear();
		wasReady = false;
		if (this.allSlotsReady()) {
			wasReady = true;
			Sprite sprite = new Sprite(7, 535);
			sprite.translate(this.getX(), this.getY(), this.getZ());
			container.addItem(sprite, false, false);
		}
		Sprite iconSprite = new Sprite(OdsTables.getHighShort(43, 11,
				this.entityId), OdsTables.getIntValue(43, 12, this.entityId));
		iconSprite.translate(this.getX(), this.getY(), this.getZ());
		// Column 14 holds a percentage, e.g. 150 gives a base scale of 1.5f.
		iconSprite.setBaseScale(OdsTables.getIntValue(43, 14, this.entityId)
				/ 100.0f);
		container.addItem(iconSprite, false, false);

		Sprite bgSprite = new Sprite(7, 185);
		bgSprite.translate(this.getX(), this.getY(), this.getZ());
		container.addItem(bgSprite, false, false);
	}

	/**
	 * Ready means every slot's canAfford is true; a single slot that can't be afforded makes the
	 * result false.
	 */
	private boolean allSlotsReady() {
		for (int idx = 0; idx < 3; ++idx) {
			if (!this.slots[idx].canAfford())
				return false;
		}
		return true;
	}

	@Override
	public void select(int state) {
		this.updateVisibility();
	}

	public void initWith(int tag, Vec3 position) {
		this.scene = CityManager.getInstance().homeCity;
		setPositionVec(position);
		this.entityId = tag;
		for (int i = 0; i < 3; ++i) {
			// Slot i reads columns 2i and 2i+1 of the row, so slot 0 uses 0 and 1, slot 1 uses 2
			// and 3, and slot 2 uses 4 and 5.
			this.slots[i] = new DropTable(OdsTables.getIntValue(43,
					(i << 1) + 0, tag), OdsTables.getIntValue(43, (i << 1) + 1,
					tag));
		}
		this.bonusSlot = new DropTable(OdsTables.getIntValue(43, 7, tag),
				OdsTables.getIntValue(43, 8, tag));
		new DropTable(OdsTables.getIntValue(43, 9, tag),
				OdsTables.getIntValue(43, 10, tag));
		this.layoutId = OdsTables.getIntValue(43, 6, tag);
		this.rewardLevel = OdsTables.getIntValue(43, 15, tag);
		CityManager.getInstance().homeCity.addEntity(this);
		// overlayStyle must exist before rebuildOverlay, which clears and fills it.
		this.overlayStyle = new ItemGroup(this);
		this.rebuildOverlay();
		this.radius = 75;
		Resources2.addListener(this);
	}

	@Override
	public void addDrawable(Sprite sprite, boolean highlighted) {
		// Each drawable is wrapped in a hit tester whose handler is this entity, kept in
		// attachments and added to layer 1 of the home city.
		ModelHitTester model = new ModelHitTester();
		model.sprite = sprite;
		model.handler = this;
		attachments.add(model);
		CityManager.getInstance().homeCity.addWidgetToLayer(model, 1, false);
	}

	@Override
	public void loadFromTags(RecordStore record) {
		Vec3 pos = new Vec3();
		// Keys 23145 and 22140 are the same ones saveToTags writes; initWith then re-registers the
		// entity with the city and the resource listeners.
		pos.load(record.get(Integer.valueOf(23145)).getRecords());
		this.initWith(record.get(Integer.valueOf(22140)).getInt(0), pos);
	}

	@Override
	public void updateEntity() {
		if (this.visible) {
			this.overlayStyle.renderItems();
		}
	}

	@Override
	public boolean isPressed() {
		return false;
	}

	@Override
	public boolean isHeld() {

		OverlayScreen overlay = OverlayScreen.getInstance();
		// onBack runs first, and then the bonus text or, when the bonus count is zero, the hidden
		// widget 3 and element 5 are set on the overlay.
		overlay.onBack();

		if (bonusSlot.count.getValue() > 0) {
			MessageBuilder message = TextManager.getTextHolder(16681)
					.appendChar(
							FontManager.getCharAt(bonusSlot.kind.getValue()))
					.appendNumber(bonusSlot.count.getValue(), 1);
			ArrayList<TextArg> list = message.parts;
			String output = message.build();
			overlay.getLabel(3).setItemsAndText(16681, list,
					output);
		} else {
			overlay.getWidget(3).setActive(false);
			overlay.getElement(5).setActive(false);
		}
		LayoutContainer layout = overlay.getLayout(6);
		layout.alignMode = 2;
		layout.clearChildren();

		DropTable slot;
		for (int i = 0; i < 3; i++) {
			slot = this.slots[i];
			// Only slots of kind 6 or above get an upgrade menu entry in layout 6; lower kinds are
			// not shown.
			if (slot.kind.getValue() >= 6) {
				ItemUpgradeMenu upgradeMenu = (ItemUpgradeMenu) ItemUpgradeMenu.getInstance().setHighlighted(true);
				upgradeMenu.index = 245588;
				upgradeMenu.setItemWithBonus(slot, true, true);
				layout.addChild(upgradeMenu, 0, 0);
			}
		}
		overlay.getLabel(2).setIndexText(this.layoutId);
		overlay.getLabel(1).setIndexText(this.rewardLevel);
		overlay.setPanel(this);
		overlay.updateButtonState();

		return false;
	}

	@Override
	public boolean isReleased() {
		this.overlayStyle.setAllItemsFlag(true);
		return false;
	}

	@Override
	public float getBoundsHeight() {
		return this.getZ();
	}

	@Override
	public RecordStore saveToTags() {
		RecordStore storage = new RecordStore();
		storage.put(23145, new Variant(this.position.save()));
		storage.put(22140, new Variant(this.entityId));
		return storage;
	}

	@Override
	public void finish() {
		QuestManager.getInstance().dispatchEvent(140, this.entityId, 0, 0, 0);
		for (int i = 0; i < 3; ++i) {
			DropTable slot = this.slots[i];
			// Slots with a zero or negative count are skipped, so only positive amounts are
			// applied.
			if (slot.count.getValue() <= 0)
				continue;
			slot.apply();
		}
		// The sound is positioned at the horizontal screen centre, e.g. width 1280 gives 640.
		SoundManager.playSound(25, GLLib.getScreenWidth() >> 1);
		RewardPanel.spawnRewardAt(this.bonusSlot, OverlayScreen.getInstance()
				.getWidget(3));
		this.scene.removeEntity(this);
		// Dropping the listener stops onResourceChanged from rebuilding the overlay of an entity
		// that has left the scene.
		Resources2.removeListener(this);
		this.removeFromScene();
		SaveManager.markDirty(6);
	}

	@Override
	public boolean isFinished() {
		// Finished is the same test as readiness, so it turns true as soon as all three slots are
		// affordable.
		return this.allSlotsReady();
	}

	@Override
	public void onResourceChanged(int index) {
		// For example, when resources rise so that the last unaffordable slot becomes affordable,
		// the state flips to true and the ready sprite is added; further changes that keep it true
		// do nothing.
		if (this.wasReady != this.allSlotsReady()) {
			rebuildOverlay();
		}
	}

}
