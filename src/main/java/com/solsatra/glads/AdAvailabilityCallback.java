/*
 * Forwards text written to this log sink, with the stored placement, to AdManager.showBanner after
 * clearing AdManager.bannerPending under AdManager.stateLock.
 */
package com.solsatra.glads;

import com.solsatra.glads.debug.LogSink;

final class AdAvailabilityCallback implements LogSink
{
	private String placement;
	
	AdAvailabilityCallback(String placement)
	{
		this.placement = placement;
	}
	
	@Override
	public final void write(String text)
	{
		boolean exclusive = false;
		
		AdManager.stateLock.lock();
		
		try
		{
			if (AdManager.bannerPending == 2)
			{
				exclusive = true;
			}
			AdManager.bannerPending = 0;
		}
		finally
		{
			AdManager.stateLock.unlock();
		}
		
		AdManager.showBanner(this.placement, text);
		
		// True only when bannerPending was 2 before the reset, which triggers AdManager.reinitAds.
		if (exclusive)
		{
			AdManager.reinitAds();
		}
	}
}
