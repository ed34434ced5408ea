/*
 * A modal confirm panel: onBack pauses accidents with source 2, locks the camera if it was
 * unlocked and plays a sound, and resume undoes those steps. musicWasPlaying remembers whether the
 * lock already existed, so resume only releases a lock that onBack took. Button 1 closes and then
 * ends and clears any current accident, button 2 only closes, and all touches are consumed.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;

public final class ConfirmExitPanel extends GroupNode
{
	/**
	 * True when CameraController was already locked at the time onBack ran.
	 */
	private boolean musicWasPlaying;

	public ConfirmExitPanel(int id, short[][] data)
	{
		super(id, data);
		lockInput();
	}

	public static ConfirmExitPanel obtain()
	{
		return (ConfirmExitPanel) ScreenManager.getScreen(24);
	}

	@Override
	public final void resume()
	{
		// The whole reversal is skipped when the panel is not running.
		if (running)
		{
			super.resume();
			AccidentManager.getInstance().resumeBy(2);
			if (!musicWasPlaying)
			{
				GameWorld.getCamera();
				CameraController.setLocked(false);
			}
		}
	}

	@Override
	public final void onHit(int locationId)
	{
		// b selects the confirm path: button 1 keeps it true, button 2 clears it, and any other id
		// returns before resume is reached.
		boolean b = true;
		switch (locationId)
		{
			case 1:

				SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
				break;
			case 2:
				SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
				b = false;
				break;
			default:
				return;
		}
		// The panel is resumed first, so accidents are unpaused before the confirm path tears down
		// the current accident.
		resume();
		if (b)
		{
			AccidentManager accidentManager = AccidentManager.getInstance();
			if (accidentManager.hasAccident())
			{
				// The accident ends with result 5 and is cleared from the current city, its
				// timers are reloaded, and then it is detached as current.
				accidentManager.currentAccident.enterPhase(5, false);
				accidentManager.currentAccident.reset(CityManager.getInstance().currentCity);
				accidentManager.reloadTimers();
				accidentManager.clearCurrent();
			}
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
		AccidentManager.getInstance().pauseBy(2);
		GameWorld.getCamera();
		// A lock taken elsewhere is recorded and left alone; otherwise this panel takes the lock
		// and resume releases it.
		if (CameraController.getLocked())
		{
			musicWasPlaying = true;
		}
		else
		{
			musicWasPlaying = false;
			GameWorld.getCamera();
			CameraController.setLocked(true);
		}
		SoundManager.playSound(24, GLLib.getScreenWidth() >> 1);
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

	@Override
	public final void update(int delta, int parentX, int parentY)
	{
		super.update(delta, parentX, parentY);
	}
}
