/*
 * Options panel with three active buttons: 2 closes it, 1 closes it, saves if needed and exits the
 * app, and 6 opens IgpLauncher. onBack() toggles, closing when running and opening otherwise.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.igp.launch.IgpLauncher;
import com.solsatra.android.GAND.GloftLB2P.GameEventBridge;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.sns.NotificationManager;
import com.solsatra.gllib.GLLib;

public final class PlayScreen extends SoundControlPanel
{
	public static PlayScreen getInstance()
	{
		return (PlayScreen)ScreenManager.getScreen(27);
	}
	
	public PlayScreen(int iPropId, short aShorts[][])
	{
		super(iPropId, aShorts);
		setEffects(-1, 75);
		markLoading();
		setFrozen();
	}
	
	@Override
	public final void onHit (int iButtonId)
	{
		if (iButtonId == 2)
		{
			resume();
		}
		else if (iButtonId == 1)
		{
			resume();
			// No save or notification check happens when SaveManager reports storage cleared.
			if(!SaveManager.storageCleared)
			{
				SaveManager.saveIfDirty();
				NotificationManager.checkIfNotificationHasToBeAdded();
			}
			GLLib.exitApp();			
		}
		else if (iButtonId == 6)
		{
			// With no network, button 6 shows the item dialog for text 16739 instead of launching.
			if(GLLib.isNetworkAvailable())
			{
				if(!IgpLauncher.isRunning())
				{
					int iCurLang = TextManager.getLanguage();
					// language 20 plays with language 4
					if (iCurLang == 20)
						iCurLang = 4;
					
					// The game is notified of suspension before IgpLauncher.launch takes over.
					GameEventBridge.onSuspend();
					IgpLauncher.launch(iCurLang, false);
				}
			}
			else
			{
				ItemDialog.withItemId(16739).onBack();
			}
		}
	}
	
	@Override
	public final void onBack()
	{
		// Acts as a toggle: a running panel closes through resume(), otherwise the parent opens
		// it.
		if (running)
			resume();
		else
			super.onBack();
	}
}
