/*
 * Icon that shows a unit type's 3D model in effect child 1, with a flag for whether that type is
 * unlocked; the caller sets element 2's visibility. setItem looks up the model and the render
 * parameters in table 0 by type id, then applies scale keys from a static array that all icons
 * share.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.Skeleton;

public final class IconWidget extends GroupNode
{
	private static final int SIZE = GameConfig.minimapSize;
	/**
	 * Shared by every icon. Entries 3 to 5 are set by setItem on every call.
	 */
	private static float[] scales = new float[] { 0, 0, 0, SIZE, SIZE, SIZE };
	
	public IconWidget(int id, short[][] comps)
	{
		super(id, comps);
	}

	private IconWidget(GroupNode other, boolean cloned)
	{
		super(other, cloned);
	}

	public static IconWidget getInstance()
	{
		return (IconWidget)ScreenManager.getScreen(121);
	}

	@Override
	public Widget setHighlighted(boolean enabled)
	{
		// Returns a new copy carrying the flag instead of changing this icon.
		return new IconWidget(this, enabled);
	}

	public void setItem(int typeId, boolean enabled)
	{
		EffectWidget eff = getChildEffect(1);
		Skeleton mesh = ModelCache.getModel(OdsTables.getLowShort(0, 33, typeId));
		// This flag is set here on every call.
		eff.flagB = Unit.isUnlocked(typeId);
		
		// On the map screens, the scale is SIZE times the smaller of the design-to-screen ratios.
		// For example, design 960x640 on a 1920x1080 screen gives min(0.5, 0.59) = 0.5, so SIZE/2;
		// elsewhere it is plain SIZE.
		if (MapScreen2.awarding || MapScreen.mapActive)
		{
			for (int i = 3; i < 6; i++)
			{
				float xScale = (float)GameConfig.designWidth / GLLib.getScreenWidth();
				float yScale = (float)GameConfig.designHeight / GLLib.getScreenHeight();
				float sCap = xScale < yScale ? xScale : yScale;
				scales[i] = sCap * SIZE;
			}
		}
		else
		{
			for (int i = 3; i < 6; i++)
				scales[i] = SIZE;
		}
		eff.renderTo(mesh, OdsTables.getIntValue(0, 16, typeId) == 1, OdsTables.getIntValue(0, 25, typeId));
		eff.setKeys(scales);
		getElement(2).setActive(enabled);
	}
}
