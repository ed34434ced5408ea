/*
 * A reward slot for a BattleScene whose rewards come from row tier of table 43: three slots from
 * columns 0 to 5, a text id from column 6, bonus and second slots from columns 7 to 10, a reward
 * count from column 13 and a reward level from column 15. The constructor detaches the scene's
 * previous controller before binding this slot. populateUi fills the shared OverlayScreen, and
 * refreshState rebuilds the sprites drawn over the scene. Only the tier is saved, so restoreState
 * re-derives everything from the table. finish reports events, moves the slots to the inventory,
 * spawns the bonus rewards and resets the scene.
 */
package com.solsatra.android.GAND.rewards;

import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OrderManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.callbacks.Finishable;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.screen.GuiElement;
import com.solsatra.android.GAND.screen.ItemUpgradeMenu;
import com.solsatra.android.GAND.screen.LayoutContainer;
import com.solsatra.android.GAND.screen.OverlayScreen;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class RewardPanel extends RewardSlot implements Finishable {
	private int rewardLevel;
	private DropTable bonusSlot, secondSlot;

	@Override
	protected void populateUi() {

		OverlayScreen overlay = OverlayScreen.getInstance();
		overlay.onBack();

		// The text depends on both counts: with both positive it uses 16682 and lists both
		// rewards, with only the bonus positive it uses 16681, and with the bonus at zero widget 3
		// and element 5 are hidden even if the second slot has a count.
		if (bonusSlot.count.getValue() > 0) {
			int n_id;
			MessageBuilder message;
			if (secondSlot.count.getValue() > 0) {
				n_id = 16682;
				message = TextManager.getTextHolder(16682)
						.appendChar(FontManager.getCharAt(bonusSlot.kind.getValue()))
						.appendNumber(bonusSlot.count.getValue(), 1)
						.appendChar(FontManager.getCharAt(secondSlot.kind.getValue()))
						.appendNumber(secondSlot.count.getValue(), 1);
			} else {
				n_id = 16681;
				message = TextManager.getTextHolder(16681)
						.appendChar(FontManager.getCharAt(bonusSlot.kind.getValue()))
						.appendNumber(bonusSlot.count.getValue(), 1);
			}
			ArrayList<TextArg> list = message.parts;
			String output = message.build();
			overlay.getLabel(3).setItemsAndText(n_id, list, output);
		} else {
			overlay.getWidget(3).setActive(false);
			overlay.getElement(5).setActive(false);
		}
		LayoutContainer layout = overlay.getLayout(6);
		layout.alignMode = 2;
		layout.clearChildren();

		DropTable slot;
		int kind;
		for (int i = 0; i < 3; i++) {
			slot = this.slots[i];
			kind = slot.kind.getValue();
			// Kinds 3 and 6 or above get an upgrade menu entry; the second flag is off in tutorial
			// mode, and the third is on when DropTable rejects the kind as invalid.
			if (kind >= 6 || kind == 3) {
				ItemUpgradeMenu upgradeMenu = (ItemUpgradeMenu) ItemUpgradeMenu.getInstance().setHighlighted(true);
				upgradeMenu.index = 245588;
				upgradeMenu.setItemWithBonus(slot, !QuestManager.getTutorialMode(), !DropTable.isKindValid(kind));
				layout.addChild(upgradeMenu, 0, 0);
			}
		}
		overlay.getLabel(2).setIndexText(this.textId);
		overlay.getLabel(1).setIndexText(this.rewardLevel);
		overlay.setPanel(this);
		overlay.updateButtonState();
	}

	public RewardPanel(BattleScene battle) {
		// The previous controller is taken off the resource listeners and its tier unmarked in
		// OrderManager before setOrder binds this slot to the scene.
		if (battle.hasController()) {
			Resources2.removeListener(battle.controller);
			OrderManager.unmarkPlaced(battle.controller.getTier());
		}
		this.setOrder(battle);
		Resources2.addListener(this);
	}

	@Override
	public void finish() {

		// Update the quest progress
		QuestManager.getInstance().dispatchEvent(140, getTier(), 0, 0, 0);
		// Both quest events and the stats call run before moveSlotsToInventory, and the reward
		// count comes from column 13 of the tier row.
		QuestManager.getInstance().dispatchEvent(150, order.entityId,
				getTier(), getRewardCount(), 0);
		// Track reward event
		StatsReporter.trackUnitItemsEvent(235923, 245583, this.order, this.slots, 0, 0, this.bonusSlot, this.secondSlot);
		this.moveSlotsToInventory();

		SoundManager.playSound(25, GLLib.getScreenWidth() >> 1);
		spawnRewardAt(this.bonusSlot,
				OverlayScreen.getInstance().getWidget(3));
		spawnRewardAt(this.secondSlot,
				OverlayScreen.getInstance().getWidget(3));
		// The scene is cleared, refreshed and reset before this slot stops listening and layers 3,
		// 2 and 5 are hidden.
		this.order.clearController();
		this.order.refreshState();
		this.order.resetAlpha();
		this.order.resetState();
		Resources2.removeListener(this);
		LayerManager.getInstance().hideLayer(3, false);
		LayerManager.getInstance().hideLayer(2, false);
		LayerManager.getInstance().hideLayer(5, false);
		// The cast requires the order to be a Unit at runtime, or a ClassCastException is thrown.
		OrderManager.tickBuilding(this.order.computeMask(26), (Unit) this.order);
	}

	/**
	 * Shared with BonusRewardPanel. A negative kind, e.g. -1, spawns nothing, kind 1 spawns boats
	 * for the slot's count, and any other kind spawns collectables at the element's screen
	 * position.
	 */
	public static void spawnRewardAt(DropTable slot, GuiElement pos) {
		int kind = slot.kind.getValue();
		if (kind < 0)
			return;
		if (kind == 1) {
			MinigameController.spawnBoat(slot.count.getValue());
		} else {
			Collectable.spawnAtSpot(kind, slot.count.getValue(), pos.getX(),
					pos.getY());
		}
	}

	@Override
	public boolean isPlayable() {
		return false;
	}

	public int getRewardCount() {
		return OdsTables.getIntValue(43, 13, this.tier);
	}

	@Override
	public boolean isFinished() {
		return this.allSlotsFinished();
	}

	@Override
	public void restoreState(RecordStore record) {
		// Key 22140 holds the tier that saveState wrote; the rewards must be recalculated before
		// refreshState reads the controller tier.
		this.recalculateRewards(record.get(Integer.valueOf(22140))
				.getInt(0));
		this.refreshState();
	}

	@Override
	public void recalculateRewards(int entityTier) {
		this.kind = -1;
		this.tier = entityTier;
		// The existing three slots are re-initialised in place, each from columns 2i and 2i+1
		// (slot 2 uses 4 and 5), while the bonus and second slots are newly allocated.
		for (int i = 0; i < 3; ++i) {
			this.slots[i].init(OdsTables.getIntValue(43,
					(i << 1) + 0, this.tier), OdsTables.getIntValue(43,
					(i << 1) + 1, this.tier));
		}
		this.bonusSlot = new DropTable(OdsTables.getIntValue(43, 7, this.tier),
				OdsTables.getIntValue(43, 8, this.tier));
		this.secondSlot = new DropTable(
				OdsTables.getIntValue(43, 9, this.tier),
				OdsTables.getIntValue(43, 10, this.tier));
		this.textId = OdsTables.getIntValue(43, 6, this.tier);
		this.rewardLevel = OdsTables.getIntValue(43, 15, this.tier);
	}

	@Override
	public RecordStore saveState() {
		RecordStore storage = new RecordStore();
		storage.put(22140, new Variant(this.tier));
		return storage;
	}

	@Override
	public void refreshState() {
		ItemGroup container = this.order.overlayStyle;
		container.clear();
		float[] offset = this.order.getNodePosition(this.order.getRenderMode());
		// A complete controller shows the ready sprite; otherwise tier 237 gets its own sprite,
		// and any other tier gets none.
		if (this.order.controller.isComplete()) {
			Sprite readySprite = new Sprite(7, 535);
			readySprite.translate((int) offset[0], (int) offset[1],
					(int) offset[2]);
			container.addItem(readySprite, false, false);
		} else if (this.order.controller.getTier() == 237) {
			Sprite advSprite = new Sprite(7, 622);
			advSprite.translate((int) offset[0], (int) offset[1],
					(int) offset[2]);
			container.addItem(advSprite, false, false);
		}
		Sprite sprite = new Sprite(OdsTables.getHighShort(43, 11,
				this.order.controller.getTier()), OdsTables.getIntValue(43,
				12, this.order.controller.getTier()));
		sprite.translate((int) offset[0], (int) offset[1], (int) offset[2]);
		sprite.setBaseScale(OdsTables.getIntValue(43, 14,
				this.order.controller.getTier()) / 100.0f);
		container.addItem(sprite, false, false);

		// Tier 237 uses action sprite 184 and every other tier uses 185.
		int n_id = this.order.controller.getTier() == 237 ? 184 : 185;
		Sprite actionSprite = new Sprite(7, n_id);
		actionSprite.translate((int) offset[0], (int) offset[1],
				(int) offset[2]);
		container.addItem(actionSprite, false, false);

		this.wasReady = false;
		// wasReady follows isComplete at the time of the rebuild.
		if (this.isComplete()) {
			this.wasReady = true;
		}
	}
}
