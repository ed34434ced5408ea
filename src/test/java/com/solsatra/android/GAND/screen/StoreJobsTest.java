package com.solsatra.android.GAND.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.NetworkCapabilities;

import com.solsatra.android.GAND.GloftLB2P.GameEventBridge;
import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TimedDiscount;
import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.gllib.GLLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The store, offers and ads from the city (jobs J29 to J32). */
@RunWith(GameRunner.class)
public class StoreJobsTest {

	@After
	public void stop() {
		GameHost.stop();
	}


	/**
	 * J30 (through J32's deep link, as a CRM page's link opens it): the diamond page lists the
	 * store's packs side by side; the second pack asked for stays unpaid, and once the store has been
	 * paid for it, it gives its diamonds.
	 */
	@Test
	public void storePageSellsDiamondsOnlyWhenPaid() throws Exception {
		IAPLib.addItem("Cash", "Pile of diamonds", 4.99f, 120);
		IAPLib.addItem("Cash", "Chest of diamonds", 9.99f, 300);
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.toCity());
		GameHost.online();
		GameHost.frames(30);
		GameEventBridge.queueGotoLink("goto:iap_page_gems");
		GameHost.frames(30);
		IapMenuLayer store = IapMenuLayer.getInstance();
		assertTrue(GameHost.describe(), store.running);
		LinearLayout cards = (LinearLayout) store.getScrollChild(0).content;
		ShopItemLayer card = (ShopItemLayer) cards.getChild(1);
		int diamonds = Resources2.getResourceAmount(4);
		// The card's buy button, where it stands in the store's scrolled list.
		TextItemSprite buy = card.getButton(7);
		GameHost.tap(store.getX() + cards.getX() + card.getX() + buy.getX() + buy.getHeight() / 2,
				store.getY() + cards.getY() + card.getY() + buy.getY() + buy.getHeight2() / 2);
		GameHost.frames(30);
		assertTrue(GameHost.describe(), IapLoadingScreen.getIapLoadingScreen().running);
		assertEquals(diamonds, Resources2.getResourceAmount(4));
		IAPLib.setPurchased(1, "Cash");
		GameHost.frames(30);
		assertEquals(diamonds + 300, Resources2.getResourceAmount(4));
	}

	/** J30's error path: with no network the store is unavailable, so the page lists no pack to buy. */
	@Test
	public void storePageOfflineListsNothing() throws Exception {
		IAPLib.addItem("Cash", "Pile of diamonds", 4.99f, 120);
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.toCity());
		GameEventBridge.queueGotoLink("goto:iap_page_gems");
		GameHost.frames(30);
		assertTrue(GameHost.describe(), IapMenuLayer.getInstance().running);
		assertTrue(((LinearLayout) IapMenuLayer.getInstance().getScrollChild(0).content).items.isEmpty());
	}

	/**
	 * J31: a player back in the city holding more than 120 diamonds gets a day of half-price
	 * speed-ups, shown by the HUD's offer button; with fewer diamonds no offer starts.
	 */
	@Test
	public void diamondsHeldOnReturnStartTheDailyOffer() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.toCity());
		GameHost.frames(30);
		MainMenu hud = MainMenu.getInstance();
		assertFalse(hud.getTextItem(7).isVisible());
		GLLib.instance.pause();
		GameHost.frames(5);
		GLLib.instance.resume();
		GameHost.frames(30);
		assertFalse("no offer with " + Resources2.getResourceAmount(4) + " diamonds", TimedDiscount.isDiscountActive());

		Resources2.applyResourceGain(4, 100);
		GLLib.instance.pause();
		GameHost.frames(5);
		GLLib.instance.resume();
		GameHost.frames(30);
		assertTrue(GameHost.describe(), hud.getTextItem(7).isVisible());
		assertEquals(50, TimedDiscount.discountPrice(100));
	}

	/**
	 * J30's code entry: a five-character purchase code that the store has not been paid for is
	 * refused, and the retry-or-store screen shows; nothing is credited.
	 */
	@Test
	public void unpaidPurchaseCodeIsRefused() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.toCity());
		GameHost.frames(30);
		int diamonds = Resources2.getResourceAmount(4);
		// Nothing in the tree opens the code screen (StartupScreen, #126), so the test opens it.
		ScreenManager.getScreen(126).onBack();
		GameHost.frames(10);
		GameHost.tapButton(ScreenManager.getScreen(126), 4);
		GameHost.frames(10);
		KeypadLayer keypad = KeypadLayer.getInstance();
		assertTrue(GameHost.describe(), keypad.running);
		if (!keypad.getButton(10).isVisible()) {
			GameHost.tapButton(keypad, 19);
		}
		for (int key : new int[] { 10, 11, 12, 13, 14 }) {
			GameHost.tapButton(keypad, key);
		}
		assertEquals("12345", keypad.getButton(8).getText());
		GameHost.tapButton(keypad, 6);
		GameHost.frames(10);
		assertTrue(GameHost.describe(), OptionsScreen.getOptionsScreen().running);
		assertEquals(diamonds, Resources2.getResourceAmount(4));
	}
}
