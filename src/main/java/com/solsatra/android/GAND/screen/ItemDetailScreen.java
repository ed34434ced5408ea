/*
 * Shows one item. setItemId looks up the item's model through table 0 and gives it to child effect
 * 0, then flags that effect when the unit is unlocked. It scales three shared key bounds to the
 * screen and renders the model. Last, it binds the item into item view 2 at alpha 0.
 * setHighlighted returns a new copy built from this screen and leaves this one unchanged.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.gllib.GLLib;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.GameConfig;

public final class ItemDetailScreen extends GroupNode {
	private int itemId;

	public ItemDetailScreen(int index, short[][] def) {
		super(index, def);
	}
	private ItemDetailScreen(ItemDetailScreen src, boolean hovered) {
		super(src, hovered);
	}

	public static ItemDetailScreen getItemDetailScreen() {
		return (ItemDetailScreen) ScreenManager.getScreen(38);
	}

	@Override
	public final Widget setHighlighted(boolean hovered) {
		return new ItemDetailScreen(this, hovered);
	}

	public final void setItemId(int id) {
		this.itemId = id;

		EffectWidget fx = getChildEffect(0);
		fx.setModelObject(ModelCache.getModel(OdsTables.getLowShort(0, 33, this.itemId)));
		if (Unit.isUnlocked(this.itemId)) {
			// flagB is only ever set to true here, never cleared.
			fx.flagB = true;
		}

		for (int i = 3; i < 6; i++) {
			// Slots 3 to 5 of the shared MainMenuScreen.buttonBounds are overwritten, so every
			// later reader sees the scaled values. The smaller design-to-screen ratio is kept. For
			// example, design 800x480 on a 1600x1200 screen gives 0.5 and 0.4, so each slot
			// becomes 70 * 0.4 = 28 times lodBias.
			float scaleX = GameConfig.designWidth / (float) GLLib.getScreenWidth();
			float scaleY = GameConfig.designHeight / (float) GLLib.getScreenHeight();
			float scale = scaleX < scaleY ? scaleX : scaleY;
			MainMenuScreen.buttonBounds[i] = 70.0f * GameConfig.lodBias * scale;
		}
		fx.setKeys(MainMenuScreen.buttonBounds);
		fx.clearDepth = true;
		fx.needsRefresh = true;
		// The second argument is true only when column 16 of the item's row is 1. Column 25 is
		// passed through unchanged.
		fx.renderTo(fx.model, OdsTables.getIntValue(0, 16, this.itemId) == 1, OdsTables.getIntValue(0, 25, this.itemId));

		ItemView iv = getItemView(2);
		iv.setAlpha(0);
		iv.bindItem(this.itemId, 1);
	}
}
