/*
 * Panel whose buttons call resume() and then open OnlineManager's connect prompt or social menu.
 * onSuspend shows one of two widget groups, depending on whether Google is available, and writes
 * an OdsTables number into that group's label. update ties the buttons' selected state to GLLib
 * text input, and isPointerOutside tests the last tap against sized view 1.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class ShopMenu extends SoundControlPanel {
	public ShopMenu(int id, short[][] data) {
		super(id, data);
		this.markLocked();
	}

	@Override
	public final void resume() {
		super.resume();

		// When an overlay is set, resume passes on to the overlay's onBack and plays no sound.
		if (this.overlay != null)
		{
			overlay.onBack();
		}
		else
			SoundManager.playSound(13, GLLib.getScreenWidth() >> 1);
	}

	public GroupNode overlay;
	/**
	 * Field initializers run after the superclass constructor, so child 1 already exists when this
	 * is read.
	 */
	private SizedView boundsSprite = getSizedView(1);

	@Override
	public final void onHit(int childId) {
		switch (childId)
		{
			case 3:
				resume();
				break;
			case 5:
				resume();
				OnlineManager.showConnectPrompt();
				break;
			case 7:
			case 8:
			case 11:
			case 13:
				resume();
				OnlineManager.showSocialMenu();
				break;
			default:
				break;
		}
	}

	public static ShopMenu getInstance() {
		return (ShopMenu) ScreenManager.getScreen(113);
	}

	@Override
	public final boolean isPointerOutside() {
		// data[6] and data[7] serve as width and height: at 100,50 with a size of 200 by 80, the
		// tap must lie within 100..300 by 50..130 to count as inside.
		return !GeomUtil.isInRect(InputManager.getPrevTapX(), InputManager.getPrevTapY(), boundsSprite.getX(),
				boundsSprite.getY(), boundsSprite.getX() + boundsSprite.data[6], boundsSprite.getY()
						+ boundsSprite.data[7]);
	}

	@Override
	public final void onSuspend() {
		SoundManager.playSound(24, GLLib.getScreenWidth() >> 1);

		this.lockInput();

		boolean hasGoogle;

		// The "shop" property counts as Google access even without a login.
		if (GLLib.getProperty("GAME-SHOP").equals("shop"))
			hasGoogle = true;
		else if (OnlineManager.isGoogleConnected() || Progression.isGoogleLoggedIn())
			hasGoogle = true;
		else
			hasGoogle = false;

		// Sprites 6, 12 and 13, text items 5 and 11, and label 14 are active without Google;
		// sprites 8 and 9, text item 7 and label 10 are active with it.
		getSprite(6).setActive(!hasGoogle);
		getTextItem(5).setActive(!hasGoogle);

		getSprite(12).setActive(!hasGoogle);
		getSprite(13).setActive(!hasGoogle);
		getTextItem(11).setActive(!hasGoogle);
		getLabel(14).setActive(!hasGoogle);

		getSprite(9).setActive(hasGoogle);
		getSprite(8).setActive(hasGoogle);
		getTextItem(7).setActive(hasGoogle);
		getLabel(10).setActive(hasGoogle);

		int fpsDelay = OdsTables.getTableInt(1);
		int fpsItemName = TextManager.getHeaderId(OdsTables.getTableInt(0));

		MessageBuilder mb = TextManager.getTextHolder(fpsItemName).appendNumber(fpsDelay, 1);
		ArrayList<TextArg> messageList = mb.parts;
		String fpsText = mb.build();

		// The text goes to whichever of labels 10 and 14 belongs to the active group.
		getLabel(hasGoogle ? 10 : 14).setItemsAndText(fpsItemName, messageList, fpsText);

		super.onSuspend();
	}

	@Override
	public final void update(int dTime, int steps, int frameSkip) {
		super.update(dTime, steps, frameSkip);

		boolean fpsChanged = getSprite(8).isSelected();
		// Afterwards every listed widget's selected state equals !GLLib.isTextInputActive().
		// Sprite 8 is read before it is overwritten.
		if (GLLib.isTextInputActive() == fpsChanged)
		{
			getSprite(6).setSelected(!fpsChanged);
			getTextItem(5).setSelected(!fpsChanged);

			getSprite(12).setSelected(!fpsChanged);
			getSprite(13).setSelected(!fpsChanged);
			getTextItem(11).setSelected(!fpsChanged);
			getSprite(9).setSelected(!fpsChanged);
			getSprite(8).setSelected(!fpsChanged);
			getTextItem(7).setSelected(!fpsChanged);
		}
	}
}
