/*
 * Builds a checkout popup for the resources the player lacks and buys them all with resource 4 in
 * one step. showCart must run first. It fills the row and detail lists, the parallel cartItems and
 * itemTotals lists, totalCost and purchaseListener, and onHit reads all of these when the buy
 * button is pressed. Every close goes through resume, where closeRequested tells a purchase or
 * shop redirect apart from a cancel, which reports onExit2 to the listener.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.listener.EnterExitListener;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

/** Popup showing the contents of the player's shopping cart before checkout. */
public final class CartDialog extends SoundControlPanel
{
	/**
	 * Holds the entries that got a row, in the same order as itemTotals, so index i of both lists
	 * describes one entry.
	 */
	private ArrayList<DropTable> cartItems;

	private LayoutContainer cartList;

	private EnterExitListener purchaseListener;

	private ArrayList<Integer> itemTotals = new ArrayList<Integer>();

	private int totalCost = 0;

	/**
	 * Set just before onHit closes the dialog itself, so that resume skips the cancel callback;
	 * resume clears it again.
	 */
	private boolean closeRequested = false;

	public CartDialog(int id, short[][] layout)
	{
		super(id, layout);
		this.markLoading();
		this.markDone();
	}

	public static CartDialog getInstance()
	{
		return (CartDialog) ScreenManager.getScreen(61);
	}

	public final void showCart(DropTable titleItem, Object[] entries, EnterExitListener listener, int extra)
	{
		super.onBack();
		this.cartList = this.getLayout(7);
		this.cartList.clearChildren();
		this.cartList.alignMode = 0;
		this.purchaseListener = listener;
		this.cartItems = new ArrayList<DropTable>();
		LayoutContainer rowList = this.getLayout(4);
		rowList.clearChildren();
		rowList.alignMode = 2;
		this.totalCost = 0;
		this.itemTotals.clear();

		int count = entries.length;

		// Only entries still short of their count get a row and a price. If the list is empty or
		// the player already owns everything, totalCost stays 0.
		for (int index = 0; index < count; ++index)
		{
			DropTable entry = (DropTable) entries[index];
			int kind = entry.kind.getValue();
			int owned = Resources2.getResourceAmount(kind);
			int missing = entry.count.getValue() - owned;
			if (missing > 0)
			{
				// Price is the shortage times the unit price: needing 10 while owning 4, at a unit
				// price of 3, gives 6 * 3 = 18.
				int price = missing * GameConfig.getInstance().getResourceBuyPrice(kind);
				this.itemTotals.add(Integer.valueOf(price));
				this.totalCost = price + this.totalCost;
				SimpleScreen row = (SimpleScreen) ((SimpleScreen) ScreenManager.getScreen(70)).setHighlighted(true);
				int needed = entry.count.getValue();
				int slotCount = DropTable.getSlotCount(kind);
				int baseAmount = DropTable.getBaseAmount(kind);
				AnimatedSprite icon = row.getChildAsM(0);
				icon.setImageId(slotCount);
				icon.setAnimId(baseAmount);
				TextLabel amountLabel = row.getTextLabel(1);
				int ownedAmount = Resources2.getResourceAmount(kind);
				// The label shows the owned amount followed by the needed amount.
				MessageBuilder amountText = TextManager.getTextHolder(16593).appendNumber(ownedAmount, 1)
						.appendNumber(needed, 1);
				amountLabel.setItemsAndText(16593, amountText.parts, amountText.build());
				rowList.append2(row);
				this.cartItems.add(entry);
				ResultPanel panel = (ResultPanel) ResultPanel.getInstance().setHighlighted(true);
				panel.populate(kind, index, this.cartList);
				this.cartList.append2(panel);
			}
		}

		MessageBuilder totalText = TextManager.getTextHolder(16515).appendNumber(this.totalCost, 1);
		ArrayList<TextArg> totalParts = totalText.parts;
		String totalString = totalText.build();
		this.getChildAsJ(3).setItems(16515, totalParts, totalString);
		InputManager.addListener(this);
		StatsReporter.trackSectionEvent(230521, 111830);
		MessageBuilder titleText = TextManager.getTextHolder(16787)
				.appendChar(FontManager.getCharAt(titleItem.kind.getValue()));
		ArrayList<TextArg> titleParts = titleText.parts;
		this.getTextLabel(2).setItemsAndText(16787, titleParts, titleText.build());
	}

	@Override
	public final void resume()
	{
		// A close that was not requested counts as cancelling and calls onExit2. purchaseListener is set
		// only by showCart, so showCart must run before any resume.
		if (!this.closeRequested)
		{
			this.purchaseListener.onExit2();
		}

		super.resume();
		ProductionScreen.getInstance().cancelDrag();
		SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
		this.closeRequested = false;
	}

	@Override
	public final void onHit(int buttonId)
	{
		if (buttonId != -1)
		{
			switch (buttonId)
			{
				case 3:
					// Buys when Resources2.isWithinLimit accepts totalCost for resource 4;
					// otherwise the shortfall is passed to the shop.
					if (Resources2.isWithinLimit(4, this.totalCost))
					{
						// Walks backward so cartItems and itemTotals are read at matching indexes.
						// The shortage is recomputed from current amounts, and the stored price
						// feeds only the stats event.
						for (int index = this.cartItems.size() - 1; index >= 0; --index)
						{
							DropTable entry = this.cartItems.get(index);
							int kind = entry.kind.getValue();
							int missing = entry.count.getValue() - Resources2.getResourceAmount(kind);
							Resources2.applyResourceGain(kind, missing);
							UpgradeMenu2.getInstance().onItemChanged(kind);
							int price = this.itemTotals.get(index).intValue();
							if (price > 0)
							{
								StatsReporter.trackSingleItemEvent(111547, entry, missing, 0, 0, -1, 0, -1, 111830, price, 0,
										0);
							}
						}

						// Resource 4 is charged once with the total collected by showCart, not
						// item by item.
						Resources2.applyResourceGain(4, -this.totalCost);
						UpgradeMenu2.getInstance().onItemChanged(4);
						this.purchaseListener.onEnter3();
					} else
					{
						// Shortfall is the total minus the balance: 50 due with 30 owned opens the
						// shop asking for 20.
						int shortfall = this.totalCost - Resources2.getResourceAmount(4);
						IapMenuLayer.getInstance().openShop(shortfall);
						StatsReporter.trackSectionEvent(111830, 111829);
					}

					// Both branches close without counting as a cancel, so onExit2 is not called.
					this.closeRequested = true;
					this.resume();
					break;
				// Button 5 closes with closeRequested false, which resume treats as a cancel.
				case 5:
					this.resume();
					break;
				default:
					break;
			}
		}
	}
}
