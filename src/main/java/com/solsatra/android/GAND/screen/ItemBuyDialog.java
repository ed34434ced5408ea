/*
 * Offers to fill resource 3 up to a target amount for a price paid in resource 4. showItem must
 * run first to set the target and price that onHit uses. Button 3 buys, or sends the shortfall to
 * the shop; button 2 cancels through onExit2.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.PointcutsManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.listener.EnterExitListener;
import com.solsatra.android.GAND.analytics.PendingCounter;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;

import java.util.ArrayList;

/**
 * Confirmation popup for buying the missing amount of resource 3 with
 * resource 4.
 */
public final class ItemBuyDialog extends SoundControlPanel
{
	/**
	 * Price of the missing amount, computed by Resources2.computeXpRequirement from the target
	 * minus the current balance.
	 */
	private int itemPrice;

	/**
	 * Target amount of resource 3, not an item id.
	 */
	private int itemId;

	public EnterExitListener purchaseListener;

	public ItemBuyDialog(int id, short[][] layout)
	{
		super(id, layout);
		this.markLoading();
	}

	public static ItemBuyDialog getInstance()
	{
		return (ItemBuyDialog) ScreenManager.getScreen(58);
	}

	public final void showItem(int targetAmount, int extra)
	{
		super.onBack();
		TextItemSprite priceItem = this.getChildAsJ(3);
		this.itemId = targetAmount;
		this.itemPrice = Resources2.computeXpRequirement(this.itemId - Resources2.getResourceAmount(3));
		MessageBuilder priceText = TextManager.getTextHolder(16515).appendNumber(this.itemPrice, 1);
		priceItem.setItems(16515, priceText.parts, priceText.build());
		MessageBuilder amountText = TextManager.getTextHolder(48)
				.appendNumber(this.itemId - Resources2.getResourceAmount(3), 1);
		ArrayList<TextArg> parts = amountText.parts;
		String text = amountText.build();
		this.getTextLabel(1).setItemsAndText(48, parts, text);
		PointcutsManager.getInstance().notEnoughResources(Resources2.getResourceName(3).toLowerCase());
		StatsReporter.trackSectionEvent(123359, 111830);
	}

	@Override
	public final void onHit(int buttonId)
	{
		if (buttonId != -1)
		{
			switch (buttonId)
			{
				case 2:
					if (this.purchaseListener != null)
					{
						this.purchaseListener.onExit2();
					}

					this.resume();
					break;
				case 3:
					// Buying with a balance exactly equal to the price is allowed; only a higher
					// price opens the shop.
					if (this.itemPrice > Resources2.getResourceAmount(4))
					{
						int shortfall = this.itemPrice - Resources2.getResourceAmount(4);
						this.resume();
						IapMenuLayer.getInstance().openShop(shortfall);
						StatsReporter.trackSectionEvent(111830, 111829);
						break;
					}

					// PendingCounter holds the price and the pre-purchase amount of resource 3
					// while the balances change and the listener runs, and is reset afterwards.
					PendingCounter.enable();
					PendingCounter.setPendingCount(this.itemPrice);
					PendingCounter.setPendingLimit(Resources2.getResourceAmount(3));
					Resources2.applyResourceGain(4, -this.itemPrice);
					// Resource 3 is set to the target rather than increased by the missing amount.
					Resources2.setResourceAndNotify(3, this.itemId);
					UpgradeMenu2.getInstance().onItemChanged(4);
					if (this.purchaseListener != null)
					{
						this.purchaseListener.onEnter3();
					}

					PendingCounter.reset();
					this.resume();
					break;
				default:
					break;
			}
		}
	}
}
