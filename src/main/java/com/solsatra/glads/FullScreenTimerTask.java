/*
 * Waits for AdManager.fullscreenTimerDone, polling every 10 ms and counting time only while
 * AdManager.paused is false. If the flag is still unset after timeoutSeconds of counted time, it
 * sets fullscreenBlocked so the load thread discards a late reply, asks for a reload and reports a
 * miss or a timeout.
 */
package com.solsatra.glads;

import com.solsatra.glads.debug.DebugFlags;

final class FullScreenTimerTask implements Runnable
{
	
	private int timeoutSeconds;
	private boolean showOfflineAd;
	private String placement;
	
	FullScreenTimerTask(int timeoutSeconds, boolean showOfflineAd, String placement)
	{
		this.timeoutSeconds = timeoutSeconds;
		this.showOfflineAd = showOfflineAd;
		this.placement = placement;
	}
	
	public final void run()
	{
		long elapsed = 0L;
		
		while (!AdManager.fullscreenTimerDone)
		{
			try
			{
				Thread.sleep(10L);
			}
			catch (InterruptedException ex)
			{
			}
			
			if (!AdManager.paused)
			{
				// Paused time is not counted. For example, a 5 s timeout needs 500 unpaused ticks,
				// so a 2 s pause stretches the wait to about 7 s.
				elapsed += 10L;
			}
			
			if (elapsed >= this.timeoutSeconds * 1000L)
			{
				break;
			}
		}
		
		new StringBuilder("startFullscreenAdTimer() - stopped waiting after ").append(elapsed);
		
		if (!AdManager.fullscreenTimerDone)
		{
			AdManager.fullscreenBlocked = true;
			
			GLAdFullScreen.requestReload();
			
			DebugFlags.reportWarning("");
			
			if (!this.showOfflineAd)
			{
				AdManager.missInterstitial(this.placement);
			}
			else
			{
				// The timeout flag is set only if the fullscreen state was still 0.
				if (AdManager.fullScreenAdState == 0)
				{
					AdManager.setFullscreenTimeoutFlag(true);
				}
				
				AdManager.setFullScreenState(2, false);
				AdManager.trackFullscreenLoaded(MessageIds.MSG_AD_TIMEOUT);
			}
		}
	}
}
