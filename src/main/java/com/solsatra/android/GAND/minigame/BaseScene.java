/*
 * Base for a minigame round that is timed from a stored start timestamp. end() marks the round
 * ended, calls resetAndPause(8, true) and enters the "mini_game" pointcut section. start() clears
 * the flags, restarts the clock and exits that section. startTime is persisted under key 22139
 * through writeState and readState.
 */
package com.solsatra.android.GAND.minigame;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.PointcutsManager;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.listener.BeginEndListener;
import com.solsatra.android.GAND.screen.OptionsMenu;
import com.solsatra.android.GAND.sns.GameConfig;

import org.json.JSONObject;

public abstract class BaseScene implements BeginEndListener
{
	public long startTime;
	public boolean paused;
	boolean finished;
	protected boolean started;
	private boolean ended;

	public BaseScene()
	{
		this.finished = false;
		this.started = false;
		this.ended = false;
	}

	public static int getWaitTime()
	{
		// The wait time defaults to table 0, column 62, row 54. It is overridden by
		// minigame_params.wait_time in the remote config when that object exists, and it is read
		// in seconds and returned in milliseconds.
		final GameConfig instance = GameConfig.getInstance();
		int n = OdsTables.getIntValue(0, 62, 54);
		final JSONObject optJSONObject = instance.config.optJSONObject("minigame_params");
		if (optJSONObject != null)
		{
			n = optJSONObject.optInt("wait_time", n);
		}
		return GeomUtil.secondsToMillis(n);
	}

	public void readState(final RecordStore RecordStore)
	{
		this.startTime = TimerManager.getTimerRemaining(RecordStore, 22139);
	}

	public final void setPaused(final boolean paused)
	{
		this.paused = paused;
		// startTime is reset to 0 whichever way paused is set.
		this.startTime = 0L;
		SaveManager.markDirty(60);
	}

	public void markFinished()
	{
		this.finished = true;
	}

	public RecordStore writeState()
	{
		final RecordStore object = new RecordStore();
		TimerManager.setTimer(object, 22139, this.startTime);
		return object;
	}

	public void start()
	{
		this.started = false;
		this.ended = false;
		// Stamps the start of the wait that getRemainingTime counts down.
		this.startTime = TimerManager.getCurrentTime();
		SaveManager.markDirty(60);
		PointcutsManager.getInstance().exitSection("mini_game");
		OptionsMenu.getInstance().close();
	}

	public void end()
	{
		this.ended = true;
		AccidentManager.getInstance().resetAndPause(8, true);
		PointcutsManager.getInstance().changeSection("mini_game");
		SaveManager.markDirty(60);
	}

	/**
	 * True from end(), which opens the round, until start() closes it again.
	 */
	public final boolean isActive()
	{
		return this.ended;
	}

	public final boolean isStarted()
	{
		return this.started;
	}

	public final long getRemainingTime()
	{
		// Not clamped. With a 30000 ms wait and 10000 ms elapsed it gives 20000, and it goes
		// negative once the wait has passed.
		return getWaitTime() - (TimerManager.getCurrentTime() - this.startTime);
	}
}
