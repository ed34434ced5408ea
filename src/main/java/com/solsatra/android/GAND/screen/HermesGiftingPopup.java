/*
 * Shows one received gift from popupData. onBack fills the amount, title and scrolling message
 * according to the gift code, and confirming refreshes the display of the matching resource. The
 * static closing flag routes every close through handleOk: a plain resume calls handleOk, which
 * sets closing and calls resume again so the second pass really closes, and then the flag is
 * cleared. The touch handlers always return true, so the popup swallows input while it is open.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.PointcutsManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.sns.GiftEntry;
import com.solsatra.android.GAND.sns.GiftManager;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.gllib.GLLib;

/**
 * Popup that shows a received gift and its message. Confirming it refreshes
 * the display of the gifted resource.
 */
public final class HermesGiftingPopup extends GroupNode
{
	/**
	 * Gift to show; onBack leaves the labels untouched when it is null.
	 */
	public GiftEntry popupData;

	/**
	 * True only during the resume call made from handleOk; resume resets it to false on exit.
	 */
	private static boolean closing = false;

	/**
	 * Gift code of the shown gift, or -1 until onBack copies it.
	 */
	private int selectedAction;

	private LinearLayout messageList;

	public HermesGiftingPopup(int id, short[][] layout)
	{
		super(id, layout);
		this.selectedAction = -1;
		this.messageList = new LinearLayout(1);
		this.setEffects(76, 75);
		this.setFrozen();
	}

	public static HermesGiftingPopup getInstance()
	{
		return (HermesGiftingPopup) ScreenManager.getScreen(59);
	}

	private void adjustButtons()
	{
		AnimatedSprite background = this.getChildAsM(0);
		TextLabel amountLabel = this.getTextLabel(7);
		AnimatedSprite button = this.getChildAsM(2);
		TextLabel titleLabel = this.getTextLabel(6);
		// Shrink is the gap between the background top and the amount label, less one button
		// height. With the amount at y 300, the background at 100 and a 50-high button, shrink is
		// 150; it is removed from the background height and added to the title offset.
		int shrink = amountLabel.getY() - background.getY() - button.getHeight();
		background.setAltHeight(background.getHeight() - shrink);
		background.setOffsetY(amountLabel.getY() - button.getHeight());
		titleLabel.setOffsetY(titleLabel.getY() + shrink);
	}

	private void handleOk()
	{
		// Codes 117 to 120 refresh items 3, 4, 0 and 1. The other listed codes refresh the item
		// with the same number, and unlisted codes refresh nothing.
		switch (this.selectedAction)
		{
			case 0:
				UpgradeMenu2.getInstance().onItemChanged(0);
				break;
			case 1:
				UpgradeMenu2.getInstance().onItemChanged(1);
				break;
			case 3:
				UpgradeMenu2.getInstance().onItemChanged(3);
				break;
			case 4:
				UpgradeMenu2.getInstance().onItemChanged(4);
				break;
			case 75:
				UpgradeMenu2.getInstance().onItemChanged(75);
				break;
			case 76:
				UpgradeMenu2.getInstance().onItemChanged(76);
				break;
			case 77:
				UpgradeMenu2.getInstance().onItemChanged(77);
				break;
			case 78:
				UpgradeMenu2.getInstance().onItemChanged(78);
				break;
			case 79:
				UpgradeMenu2.getInstance().onItemChanged(79);
				break;
			case 80:
				UpgradeMenu2.getInstance().onItemChanged(80);
				break;
			case 81:
				UpgradeMenu2.getInstance().onItemChanged(81);
				break;
			case 117:
				UpgradeMenu2.getInstance().onItemChanged(3);
				break;
			case 118:
				UpgradeMenu2.getInstance().onItemChanged(4);
				break;
			case 119:
				UpgradeMenu2.getInstance().onItemChanged(0);
				break;
			case 120:
				UpgradeMenu2.getInstance().onItemChanged(1);
				break;
			default:
				break;
		}

		// Set before resume so that resume performs the real close instead of calling back into
		// handleOk.
		closing = true;
		this.resume();
		GLLib.debugLog("HermesGifting: clicked ok button: ");
		// Clears the gift manager's active dialog and stamps PointcutsManager.launchTime with the
		// current time.
		GiftManager.getInstance().activeDialog = null;
		PointcutsManager.getInstance();
		PointcutsManager.launchTime = TimerManager.getCurrentTime();
	}

	@Override
	public final void resume()
	{
		if (closing)
		{
			super.resume();
			this.stopMusic();
		} else
		{
			this.handleOk();
		}

		closing = false;
	}

	@Override
	public final void onHit(int buttonId)
	{
		if (buttonId == 8)
		{
			this.handleOk();
		}

	}

	@Override
	public final boolean onTouchDown(float x, float y)
	{
		super.onTouchDown(x, y);
		return true;
	}

	@Override
	public final void onBack()
	{
		super.onBack();
		this.lockInput();
		this.startMusic();
		if (this.popupData != null)
		{
			GiftEntry gift = this.popupData;
			GLLib.debugLog("HermesGifting: show popup: " + gift.code + "|" + gift.amount);
			TextLabel titleLabel = this.getTextLabel(6);
			TextLabel amountLabel = this.getTextLabel(7);
			// The default amount text is the number alone; the resource codes below prefix it with
			// the glyph FontManager returns for the code.
			MessageBuilder amountText = TextManager.getTextHolder(16681).appendNumber(gift.amount, 1);
			amountLabel.setItemsAndText(16681, amountText.parts, amountText.build());
			this.selectedAction = gift.code;
			String message = gift.message;
			switch (gift.code)
			{
				case -1:
					break;
				case 0:
				case 1:
				case 3:
				case 4:
				case 75:
				case 76:
				case 77:
				case 78:
				case 79:
				case 80:
				case 81:
				{
					MessageBuilder resourceText = TextManager.getTextHolder(16681).appendChar(FontManager.getCharAt(gift.code))
							.appendNumber(gift.amount, 1);
					amountLabel.setItemsAndText(16681, resourceText.parts, resourceText.build());
					break;
				}
				case 115:
					amountLabel.setText("");
					break;
				case 116:
					amountLabel.setText("");
					break;
				// Codes 117 to 121 replace the title and the gift's message with fixed texts. Of
				// these, only 117 to 120 shrink the layout through adjustButtons, which unlisted
				// codes also do.
				case 117:
					titleLabel.setText(TextManager.getText(16752));
					amountLabel.setText("");
					this.adjustButtons();
					message = TextManager.getText(16753);
					break;
				case 118:
					titleLabel.setText(TextManager.getText(16752));
					amountLabel.setText("");
					this.adjustButtons();
					message = TextManager.getText(16753);
					break;
				case 119:
					titleLabel.setText(TextManager.getText(16752));
					amountLabel.setText("");
					this.adjustButtons();
					message = TextManager.getText(16755);
					break;
				case 120:
					titleLabel.setText(TextManager.getText(16752));
					amountLabel.setText("");
					this.adjustButtons();
					message = TextManager.getText(16754);
					break;
				case 121:
					titleLabel.setText(TextManager.getText(16752));
					amountLabel.setText("");
					message = TextManager.getText(16742);
					break;
				default:
					this.adjustButtons();
					break;
			}

			ScrollContainer messageView = this.getScrollChild(1);
			// The message list is emptied and rebuilt with one text item wrapped to data[7] of the
			// scroll view, and the list's size then sets the scroll bounds.
			this.messageList.onFocusLost();
			TextPopupScreen messageItem = TextPopupScreen.getInstance().duplicate(true);
			messageItem.showText(message, messageView.data[7]);
			this.messageList.addChild(messageItem);
			messageView.setPageContent(1, this.messageList);
			messageView.setSpacing(this.messageList.getWidth(), this.messageList.getHeight());
			messageView.computeBounds();
			GLLib.debugLog("HermesGifting: message: " + gift.message);
		}
	}

	@Override
	public final boolean onTouchMove(float x, float y)
	{
		super.onTouchMove(x, y);
		return true;
	}

	@Override
	public final boolean onTouchUp(float x, float y)
	{
		super.onTouchUp(x, y);
		return true;
	}
}
