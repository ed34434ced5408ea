/*
 * Forwards text written to this log sink, plus the placement and offline flag, to
 * AdManager.showFullScreenAd after clearing AdManager.fullscreenPending under stateLock.
 */
package com.solsatra.glads;

import com.solsatra.glads.debug.LogSink;

final class BannerCallback implements LogSink
{
	private String placement;
	private boolean showOfflineAd;
	
	BannerCallback(String placement, boolean showOfflineAd)
	{
		this.placement = placement;
		this.showOfflineAd = showOfflineAd;
	}
	
	@Override
	public final void write(String text)
	{
		boolean exclusive = false;
		
		AdManager.stateLock.lock();
		
		try
		{
			if (AdManager.fullscreenPending == 2)
			{
				exclusive = true;
			}
			AdManager.fullscreenPending = 0;
		}
		finally
		{
			AdManager.stateLock.unlock();
		}
		
		AdManager.showFullScreenAd(this.placement, this.showOfflineAd, text);
		
		// A pending value of 2 before the reset triggers AdManager.refreshAds once the ad call
		// returns.
		if (exclusive)
		{
			AdManager.refreshAds();
		}
	}
}
