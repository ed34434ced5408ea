/*
 * A shop row for one promo pack. bind loads the pack's display zone, fills a sub-list from the
 * pack's value pairs, chooses plain or discounted price text and sets the buy button. While a
 * promo of the same type is pending, a countdown label and two sprites are shown and buying is
 * disabled; update refreshes that countdown and switches back when the promo ends. onBack
 * registers the panel as a PromoManager listener, resume unregisters it, and button 6 buys the
 * pack.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.iap.PromoItem;
import com.solsatra.android.GAND.iap.PromoManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;

public final class PurchaseItemPanel extends ShopItemLayer
{
	private PromoItem selectedPack;

	public PurchaseItemPanel(int id, short[][] data)
	{
		super(id, data);
	}

	private PurchaseItemPanel(PurchaseItemPanel src, boolean deepClone)
	{
		super(src, deepClone);
	}

	/**
	 * Both flags change together: enabled shows the alternate image and unselects the button,
	 * while disabled shows the plain image and selects it.
	 */
	private void setBuyButtonState(boolean enabled)
	{
		TextItemSprite buyButton = getChildAsTextItem(6);
		buyButton.setUseAltImage(enabled);
		buyButton.setSelected(!enabled);
	}

	public static PurchaseItemPanel obtain()
	{
		return (PurchaseItemPanel) ScreenManager.getScreen(116);
	}

	private void updateTimerVisibility()
	{
		// With a pending promo of this type, the countdown is shown and buying is disabled on
		// every call.
		if (PromoManager.getInstance().hasPendingPromo(selectedPack.type))
		{
			getChildAsLabel(9).setActive(true);
			getChildAsLabel(9).setText(TextManager.formatHourMinute(PromoManager.getInstance()
					.getPromoTimeLeft(selectedPack.type), false));
			getChildAsSprite(8).setActive(true);
			getChildAsSprite(7).setActive(true);
			setBuyButtonState(false);
			GLLib.debugLog("DevDebug:Show Timer: disable");
			return;
		}
		// Label 9's visibility records that the timer was shown, so the restore work runs only
		// once per change rather than on every update.
		if (getChildAsLabel(9).isVisible())
		{
			getChildAsLabel(9).setActive(false);
			getChildAsLabel(9).setText("");
			getChildAsSprite(8).setActive(false);
			getChildAsSprite(7).setActive(false);
			setBuyButtonState(true);
			GLLib.debugLog("DevDebug:Show Timer: enable");
		}
	}

	@Override
	public final void bind(int i, ScrollContainer scrollPanel, PromoItem promoItem, boolean flag)
	{
		// l, read from table 55 column 17 at the pack's index, is both the TriggerZone parameter
		// and, later, sprite 11's animation id.
		int l = OdsTables.getIntValue(55, 17, promoItem.index);
		itemDisplay = new TriggerZone(i, l);
		itemDisplay.loadPoints();
		parentLayer = scrollPanel;
		selectedPack = promoItem;
		int[] ai;
		LinearLayout linearLayout;
		int k;
		AchievementEntry achievementPanel;
		ai = PromoManager.getInstance().getPromoDigits(promoItem.type);
		linearLayout = new LinearLayout(0);
		achievementPanel = null;
		k = 0;
		// ai is read in pairs over slots 0–13, up to 7 entries, stopping at the first pair whose
		// first value is not positive. For example, {5,2,9,1,0,…} adds two entries. ai must hold
		// 14 values or contain a non-positive value before its end.
		for (; (k < 14) && (ai[k] > 0); k = k + 2)
		{
			achievementPanel = ((AchievementEntry) AchievementEntry.getInstance().setHighlighted(true));
			achievementPanel.bindItem(ai[k], ai[(k + 1)]);
			linearLayout.addChild(achievementPanel);
		}
		ScrollContainer scrollPanel2;
		scrollPanel2 = getScrollChild(12);
		scrollPanel2.setPageContent(1, linearLayout);
		scrollPanel2.setSpacing(linearLayout.getWidth(), linearLayout.getHeight());
		// Centers the content: half the gap between data[7] scaled by camera zoom and the content
		// width. For example, zoom 1.5, data[7] 200 and content 240 give (300 − 240) / 2 = 30; a
		// negative result is clamped to 0 below.
		scrollPanel2.touchOffset = ((int) (BatchRenderer.getCameraZoom() * scrollPanel2.data[7]) -
							 scrollPanel2.content.getWidth()) / 2;
		if (scrollPanel2.touchOffset < 0)
		{
			scrollPanel2.touchOffset = 0;
		}
		// With no description, label 16 shows text 16626 and the discount labels are left
		// unchanged.
		if (promoItem.description == null)
		{
			getChildAsLabel(16).setIndexText(16626);
		}
		else
		{
			// The plain layout is used when there is no discount or otherPending is false;
			// otherwise the old price, the description and a percentage label replace label 16.
			if (((promoItem.discountPercent == 0)
				|| (!(PromoManager.getInstance().otherPending))))
			{
				getChildAsLabel(16).setText(promoItem.description);
				getChildAsLabel(13).setActive(false);
				getChildAsLabel(14).setActive(false);
				getChildAsLabel(15).setActive(false);
			}
			else
			{
				getChildAsLabel(13).setText(promoItem.oldPriceText);
				getChildAsLabel(13).setActive(true);
				getChildAsLabel(14).setText(promoItem.description);
				getChildAsLabel(14).setActive(true);
				getChildAsLabel(16).setActive(false);
				getChildAsLabel(15).setActive(true);
				MessageBuilder sbBuilder = TextManager.getTextHolder(16670).appendNumber(promoItem.discountPercent, 1);
				getChildAsLabel(15).setItemsAndText(16670, sbBuilder.parts, sbBuilder.build());
			}
		}
		// Runs before the final check so the countdown widgets match the promo state.
		updateTimerVisibility();
		getChildAsLabel(4).setText(promoItem.priceText);
		getChildAsSprite(11).setImageId(OdsTables.getIntValue(55, 16, promoItem.index));
		getChildAsSprite(11).setAnimId(l);
		// Without a pending promo, the button is enabled and bind returns; with one, hideDetails
		// disables it.
		if (!(PromoManager.getInstance().hasPendingPromo(selectedPack.type)))
		{
			PromoManager.getInstance();
			GLLib.debugLog("DevDebug:OnFinish Purchase: Check Available Pack enable");
			setBuyButtonState(true);
			return;
		}
		hideDetails();
	}

	@Override
	public final Widget setHighlighted(boolean highlighted)
	{
		return new PurchaseItemPanel(this, highlighted);
	}

	@Override
	public final void resume()
	{
		super.resume();
		GLLib.debugLog("DevDebug:Diap item: Hide");
		PromoManager.getInstance().removeListener(this);
	}

	@Override
	public final void onHit(int buttonIndex)
	{
		switch (buttonIndex)
		{
			case 6:
				SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
				PromoManager.getInstance().purchase(selectedPack);
		}
	}

	@Override
	public final void onBack()
	{
		GLLib.debugLog("DevDebug:Diap item: Show");
		super.onBack();
		// Paired with removeListener in resume, so the panel receives promo callbacks only between
		// onBack and resume.
		PromoManager.getInstance().addListener(this);
	}

	@Override
	public final void update(int dt, int callback, int param)
	{
		super.update(dt, callback, param);
		// While the promo is pending and the countdown is visible, only the clock text is
		// refreshed. In every other case updateTimerVisibility reconciles the widgets, showing
		// them when a promo starts and hiding them when it ends.
		if ((PromoManager.getInstance().hasPendingPromo(selectedPack.type))
			&& (getChildAsLabel(9).isVisible()))
		{
			getChildAsLabel(9).setText(TextManager.formatClock(PromoManager.getInstance().getPromoTimeLeft(selectedPack.type)));
			return;
		}
		updateTimerVisibility();
	}

	@Override
	protected final void refreshButtons()
	{
	}

	@Override
	protected final int computeOffsetX()
	{
		// The x offset adds the parent's scroll position to this row's x and sprite 11's x; the y
		// offset uses only sprite 11's y.
		return parentLayer.scrollX + getX() + getChildAsSprite(11).getX();
	}

	@Override
	protected final int computeOffsetY()
	{
		return getChildAsSprite(11).getY();
	}

	@Override
	public final void reset()
	{
		GLLib.debugLog("DevDebug:On Start Purchase");
	}

	@Override
	public final void hideDetails()
	{
		GLLib.debugLog("DevDebug:OnFinish Purchase: Disable Purchase disable");
		setBuyButtonState(false);
	}
}
