/*
 * Background thread that posts an availability query for one placement and reports the outcome
 * through AdManager.noopAd with code 0, 1 or 2. The URL is extraParams followed by
 * checkFullscreenQuery with LOCATION replaced by the placement, and the reply's JSON "result"
 * field picks the code. A null reply, bad JSON or any other result value falls through to code 0.
 */
package com.solsatra.glads;

import org.json.JSONException;
import org.json.JSONObject;

final class AdAvailabilityThread extends Thread
{
	private String placement;
	
	AdAvailabilityThread(String placement)
	{
		this.placement = placement;
	}
	
	@Override
	public final void run()
	{
		// Without extraParams nothing is posted and noopAd is never called.
		if (AdManager.extraParams != null)
		{
			String urlString = AdManager.extraParams + AdManager.checkFullscreenQuery.replace("LOCATION", this.placement);
			String urlParams = AdManager.buildPayload();
			
			new StringBuilder("checkAdAvailable urlString = ").append(urlString);
			new StringBuilder("checkAdAvailable urlParams = ").append(urlParams);
			
			String response = AdManager.postData(urlString, urlParams, AdManager.bannerTimeout);
			AdManager.logToServer(response);
			
			if (response != null)
			{
				JSONObject json = null;
				
				try
				{
					json = new JSONObject(response);
				}
				catch (JSONException ex)
				{
				}
				
				if (json != null)
				{
					if (json.optString("result", "").equals("0"))
					{
						AdManager.noopAd(this.placement, 0);
						
						return;
					}
					
					if (json.optString("result", "").equals("1"))
					{
						AdManager.noopAd(this.placement, 1);
						
						return;
					}
					
					if (json.optString("result", "").equals("2"))
					{
						AdManager.noopAd(this.placement, 2);
						
						return;
					}
				}
			}
			
			AdManager.noopAd(this.placement, 0);
		}
	}
}
