package com.solsatra.android.GAND.screen;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actor.SkipPriceActor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J19: the harbour's boat minigame, from the city (as far as it is reached: its start popup). */
@RunWith(GameRunner.class)
public class MinigameJobsTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	/** Tapping the ready harbour shows its minigame popup, whose start button the ready state answers. */
	@Test
	public void readyHarbourOffersItsMinigame() throws Exception {
		GameHost.start();
		assertTrue(EventJobsTest.toCityPastTutorial());
		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(10);
		SkipPriceActor harbour = CityManager.getInstance().homeCity.playerCharacter;

		EventJobsTest.tapInCity(harbour);

		AdsPopup popup = AdsPopup.getInstance();
		assertTrue(GameHost.describe(), popup.running);
		assertSame(harbour, popup.selectedAd);
		assertSame(harbour.getCurrentState(), popup.popupListener);
	}
}
