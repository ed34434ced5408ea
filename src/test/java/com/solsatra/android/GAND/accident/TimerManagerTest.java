package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.listener.IndexListener;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerManagerTest {
	private static final long HOUR = 3600000L;

	@After
	public void resetClock() {
		GameClock.timeOffset = 0L;
		GameClock.latestTime = 0L;
	}

	/** A started timer runs out once the game clock has passed its length, and its listeners hear its index. */
	@Test
	public void timerEndsWhenTheClockPassesItsLength() {
		TimerManager timers = new TimerManager();
		final ArrayList<Integer> ended = new ArrayList<Integer>();
		timers.addListener(new IndexListener() {
			public void setIndex(int idx) {
				ended.add(idx);
			}
		});
		timers.startTimer(4, HOUR);

		GameClock.advanceTime(HOUR - 60000L);
		timers.update();
		assertTrue(timers.isTimerActive(4));
		assertTrue(ended.isEmpty());

		GameClock.advanceTime(120000L);
		timers.update();
		assertFalse(timers.isTimerActive(4));
		assertEquals(-1L, timers.getRemainingTime(4));
		assertEquals(1, ended.size());
		assertEquals(4, ended.get(0).intValue());
	}

	/**
	 * The saved timers come back running after a restart, and the saved latest time tells that
	 * the device clock was set back in between.
	 */
	@Test
	public void savedTimersSurviveARestartAndASetBackClockIsNoticed() {
		TimerManager timers = new TimerManager();
		timers.startTimer(2, HOUR);
		timers.update();
		RecordStore saved = timers.save();

		GameClock.latestTime = 0L;
		GameClock.advanceTime(-2 * HOUR);
		assertTrue(GameClock.hasValidClock());
		TimerManager restarted = new TimerManager();
		restarted.load(saved);

		assertFalse(GameClock.hasValidClock());
		assertTrue(restarted.isTimerActive(2));
		assertTrue(restarted.getRemainingTime(2) > HOUR);
	}
}
