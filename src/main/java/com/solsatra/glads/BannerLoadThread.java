/*
 * Background thread that loads a banner for one placement. It resets the static BannerAd tracking
 * fields, builds the payload, then either replays a cached response file or posts to the server.
 * When the JSON reply has action "show", its content goes to BannerAd2.loadBanner if "mraid" is
 * "1", and otherwise to BannerAd.loadBanner. Other outcomes mark the banner ready and set state 2,
 * or report a missed hotspot when offline or when no reply came back. AdManager.bannerBlocked is
 * checked before the request, after it and just before loading.
 */
package com.solsatra.glads;

import android.os.Build;
import android.text.TextUtils;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.glads.debug.DebugFlags;

import org.json.JSONException;
import org.json.JSONObject;

final class BannerLoadThread extends Thread
{
	private String placement;
	private String cachedFile;
	
	BannerLoadThread(String placement, String cachedFile)
	{
		this.placement = placement;
		this.cachedFile = cachedFile;
	}
	
	@Override
	public final void run()
	{
		String urlString = (AdManager.extraParams + AdManager.bannerQuery).replace("LOCATION", this.placement);
		String urlParams;
		
		// A device UUID is used only when tracking is enabled, and the same value is sent as uuid
		// in the payload.
		BannerAd.adUnitId = (AdManager.trackingEnabled ? AppContext.getUuid() : "N/A");
		BannerAd.adTag = this.placement;
		BannerAd.adSlot = "";
		BannerAd.createdDate = null;
		BannerAd.shownDate = null;
		BannerAd.finishLoadingDate = null;
		
		if (AdManager.trackingEnabled)
		{
			urlParams = AdManager.getGLAdsPayload("&cached=" + this.cachedFile + "&uuid=" + BannerAd.adUnitId);
		}
		else
		{
			urlParams = AdManager.getGLAdsPayload("&cached=" + this.cachedFile);
		}
		
		// Checks run in order: no network, then missing extraParams, then blocked; only when all
		// three pass is a request made.
		if (!AdManager.isNetworkConnected())
		{
			if (AdManager.bannerBlocked)
			{
				DebugFlags.reportInfo("");
			}
			else
			{
				// Offline and not blocked, so the placement is reported as missed rather than put
				// into an error state.
				AdManager.missHotspot(this.placement);
				DebugFlags.reportInfo("");
			}
		}
		else if (AdManager.extraParams == null)
		{
			AdManager.setBannerState(2);
			DebugFlags.reportInfo("");
		}
		else if (AdManager.bannerBlocked)
		{
			DebugFlags.reportInfo("");
		}
		else
		{
			new StringBuilder("showBanner urlString = ").append(urlString);
			new StringBuilder("showBanner urlParams = ").append(urlParams);
			// The timeout timer starts before the blocking fetch so it can abort a slow load. The
			// in-progress flag brackets only the fetch.
			AdManager.startBannerTimer2(this.placement, AdManager.bannerTimeout);
			AdManager.startLoadingTracking(182344);
			AdManager.setBannerLoadInProgress(true);
			
			String response;
			
			String extrasFolder = AppContext.getContext().getExternalFilesDir(null) + "/glads";
			
			// A non-empty bannerCachedFile replays a saved reply from the external files folder
			// instead of contacting the server.
			if (!TextUtils.isEmpty(AdManager.bannerCachedFile))
			{
				response = AdUtils.readFileContent(extrasFolder, AdManager.bannerCachedFile);
				
				String cachedName = AdManager.bannerCachedFile;
			}
			else
			{
				response = AdManager.postData(urlString, urlParams, AdManager.bannerTimeout);
			}
			
			// Only fresh server replies are saved, and only when saveBanner is set, so a replayed
			// cache file is not written again.
			if ((!TextUtils.isEmpty(response)) && (AdManager.saveBanner) && (TextUtils.isEmpty(AdManager.bannerCachedFile)))
			{
				android.support.a.Utils.writeText(extrasFolder + "/banner_", response);
			}
			
			AdManager.setBannerLoadInProgress(false);
			AdManager.logToServer(response);
			
			if (AdManager.bannerBlocked)
			{
				DebugFlags.reportInfo("");
			}
			else if (response != null)
			{
				// This literal reply clears bannerFailLocation and ends the load without changing
				// the banner state.
				if (response.equals("Showing Banner Fail"))
				{
					AdManager.bannerFailLocation = "";
				}
				else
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
						String adSlot = json.optString("cached_id", "");
						
						BannerAd.adSlot = adSlot;
						
						String trackingScript = json.optString("gl_tracking.js", "");
						
						DebugFlags.reportInfo(adSlot);
						
						// programmaticConfig is parsed from every JSON reply, even when the action
						// is not "show".
						BannerAd.programmaticConfig.parse(json);
						
						if (json.optString("action", "").equals("show"))
						{
							AdUtils.storeTrackingScript(adSlot, AdConfig.BANNER, trackingScript);
							AdManager.stopLoadingTracking(182344);
							
							JSONObject features = json.optJSONObject("features");
							
							String viewabilityVendor = null;
							boolean viewabilityAvid = false;
							boolean viewabilitySupported = true;
							
							if (features != null)
							{
								viewabilityVendor = features.optString("viewability", "");
								
								// viewabilityParams is read from the top level of the reply, not
								// from features, and only when features is present.
								JSONObject viewabilityParams = json.optJSONObject("viewabilityParams");
								
								if (viewabilityParams != null)
								{
									viewabilityAvid = viewabilityParams.optBoolean("avid_video");
								}
								
								// This vendor value is turned off on API level 14 and below. A
								// missing or turned-off vendor is passed on as an empty string.
								if ((viewabilityVendor != null) && (viewabilityVendor.equals("moat")) && (Build.VERSION.SDK_INT <= 14))
								{
									viewabilitySupported = false;
								}
							}
							
							if ((viewabilityVendor == null) || (!viewabilitySupported))
							{
								viewabilityVendor = "";
							}
							
							// A "show" reply that arrives after a block falls through to the
							// failure handling below.
							if (!AdManager.bannerBlocked)
							{
								if (json.optString("mraid", "0").equals("1"))
								{
									BannerAd2.loadBanner(json.optString("content", ""), this.placement, adSlot, trackingScript, viewabilityVendor, viewabilityAvid);
								}
								else
								{
									BannerAd.loadBanner(json.optString("content", ""), adSlot, viewabilityVendor, viewabilityAvid);
								}
								
								return;
							}
						}
						
						if (json.optString("action", "").equals("exit"))
						{
							String error = json.optString("error", null);
							
							if (error != null)
							{
								new StringBuilder("err loading banner: ").append(error);
							}
						}
						
						// Reached for "exit", any other action, or a blocked "show". The error
						// state is set only when not blocked.
						AdManager.setBannerReady();
						
						if (!AdManager.bannerBlocked)
						{
							AdManager.adState = MessageIds.MSG_LOAD_ERROR;
							AdManager.setBannerState(2);
						}
						
						DebugFlags.reportInfo("");
					}
					else
					{
						// An unparseable reply is recorded as MSG_NO_AD rather than
						// MSG_LOAD_ERROR.
						AdManager.setBannerReady();
						AdManager.adState = MessageIds.MSG_NO_AD;
						AdManager.setBannerState(2);
						DebugFlags.reportInfo("");
					}
				}
			}
			else
			{
				// A null reply comes from the fetch or the file read and is treated as a missed
				// hotspot.
				AdManager.setBannerReady();
				AdManager.missHotspot(this.placement);
				DebugFlags.reportInfo("");
			}
		}
	}
}
