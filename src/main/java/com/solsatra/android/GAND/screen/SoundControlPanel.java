/*
 * When GameConfig.tutorialEnabled and DeviceProfile.godRaysEnabled both hold, onBack and
 * setRunningState(true) render the current city to a texture, while resume and
 * setRunningState(false) clear the city's rendered flag. A static flag shared by all instances
 * gates this work: where it is false, the clearing step sets it true instead. Touches are always
 * consumed, and a qualifying tap outside the panel calls resume.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.shader.DeviceProfile;

public class SoundControlPanel extends GroupNode
{
	/**
	 * Static, so every instance shares it; the shown code only ever changes it from false to true.
	 */
	private static boolean soundEnabled = true;

	public SoundControlPanel(int id, short[][] data)
	{
		super(id, data);
	}

	@Override
	public void resume()
	{
		if (GameConfig.tutorialEnabled && DeviceProfile.godRaysEnabled)
		{
			// The flag is cleared only when the gate is on; otherwise the gate is turned on for
			// the next pass.
			if (soundEnabled)
			{
				CityManager.getInstance().currentCity.rendered = false;
			}
			else
			{
				soundEnabled = !soundEnabled;
			}
		}
		super.resume();
	}

	@Override
	public boolean onTouchDown(float x, float y)
	{
		super.onTouchDown(x, y);
		return true;
	}

	@Override
	public void onBack()
	{
		if (GameConfig.tutorialEnabled && DeviceProfile.godRaysEnabled && soundEnabled)
		{
			CityManager.getInstance().currentCity.renderToTexture();
		}
		super.onBack();
	}

	@Override
	public boolean onTouchMove(float x, float y)
	{
		super.onTouchMove(x, y);
		return true;
	}

	@Override
	public boolean onTouchUp(float x, float y)
	{
		// resume runs only when no child handled the release, the pointer is outside, the input
		// was a tap and tutorial mode is off; the touch is consumed either way.
		if (!super.onTouchUp(x, y) && isPointerOutside() && InputManager.isTapped() && !QuestManager.getTutorialMode())
		{
			resume();
		}
		return true;
	}

	@Override
	public void setRunningState(boolean running)
	{
		super.setRunningState(running);
		if (running)
		{
			if (GameConfig.tutorialEnabled && DeviceProfile.godRaysEnabled && soundEnabled)
			{
				CityManager.getInstance().currentCity.renderToTexture();
			}
		}
		else
		{
			// Mirrors resume, so stopping the panel clears the city's rendered flag under the same
			// conditions.
			if (GameConfig.tutorialEnabled && DeviceProfile.godRaysEnabled)
			{
				if (soundEnabled)
				{
					CityManager.getInstance().currentCity.rendered = false;
				}
				else
				{
					soundEnabled = !soundEnabled;
				}
			}
		}
	}
}
