/*
 * Polls AdManager.bannerTimerDone every 100 ms for up to timeoutSeconds of wall-clock time. If the
 * flag is still unset, it aborts the banner load and reports the placement as missed.
 */
package com.solsatra.glads;

final class BannerTimerTask implements Runnable
{
	
	private int timeoutSeconds;
	private String placement;
	
	BannerTimerTask(int timeoutSeconds, String placement)
	{
		this.timeoutSeconds = timeoutSeconds;
		this.placement = placement;
	}
	
	public final void run()
	{
		long startTime = System.currentTimeMillis();
		long elapsed = 0L;
		
		while (!AdManager.bannerTimerDone)
		{
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException ex)
			{
			}
			
			elapsed = System.currentTimeMillis() - startTime;
			
			// Measured from the start time, so sleep overrun and interruptions all count. For
			// example, a 3 s timeout ends after about 30 polls.
			if (elapsed >= this.timeoutSeconds * 1000L)
			{
				break;
			}
		}
		
		new StringBuilder("startBannerTimer() - stopped waiting after ").append(elapsed);
		
		if (!AdManager.bannerTimerDone)
		{
			BannerAd.abortLoading();
			AdManager.missHotspot(this.placement);
		}
	}
}
