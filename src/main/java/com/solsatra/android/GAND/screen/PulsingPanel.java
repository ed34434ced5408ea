/*
 * Tracks a unit on screen and briefly pulses when its reward text changes. setRewardList starts a
 * pulse only when the new text differs from the shown text; update alternates the scale between 1
 * and 1.002 on each call until the counter runs out; draw moves the panel to the camera unit's
 * projected point. camera must be set before draw runs.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class PulsingPanel extends GroupNode
{
	public Unit camera;
	private boolean pulsing = false;
	private float pulseScale = 1;
	private int pulseCount = 1;

	public PulsingPanel(int i, short[][] sArr)
	{
		super(i, sArr);
	}

	public static PulsingPanel obtain()
	{
		return (PulsingPanel) ScreenManager.getScreen(142);
	}

	public final void setRewardList(int missingListItems, ArrayList<TextArg> missingListItemTypes, String text)
	{
		TextLabel rewardList = getChildAsLabel(1);
		if (!text.equals(rewardList.getText()))
		{
			this.pulsing = true;
			rewardList.setItemsAndText(missingListItems, missingListItemTypes, text);
		}
	}

	@Override
	public final void update(int deltaTime, int x, int y)
	{
		if (pulsing)
		{
			if (pulseScale == 1)
			{
				pulseScale = 1.002F;
			}
			else
			{
				pulseScale = 1;
				pulseCount--;
			}
			// With pulseCount 2 the scale goes 1.002, 1 (count 1), 1.002, 1 (count 0), then the
			// count resets to 2 and pulsing stops. The first pulse, which starts at count 1, lasts
			// only two updates.
			if (pulseCount == 0)
			{
				pulseCount = 2;
				pulsing = false;
			}
			this.scale = pulseScale;
		}
		super.update(deltaTime, x, y);
	}

	@Override
	public final boolean draw(float animDT, float blend)
	{
		// Follow the unit's projected screen position
		float[] pos = this.camera.toScreenCoords(this.camera.getRenderMode());
		float[] worldPos = GameWorld.getCamera().project(pos[0], pos[1], pos[2]);
		// The projected point is shifted by half the difference between the real and design screen
		// sizes. For example, a 1280-wide screen with a 1024 design width moves x left by 128.
		worldPos[0] = worldPos[0] - (GLLib.getScreenWidth() - GameConfig.designWidth >> 1);
		worldPos[1] = worldPos[1] - (GLLib.getScreenHeight() - GameConfig.designHeight >> 1);
		setX(worldPos[0]);
		setY(worldPos[1]);

		return super.draw(animDT, blend);
	}
}
