/*
 * Background thread that loads a fullscreen ad for one placement. It resets the static
 * GLAdFullScreen tags, builds the payload, then replays a cached reply or posts to the server
 * under a timeout timer. A JSON reply with action "show" is dispatched to MRAIDFullScreen,
 * VASTFullScreen or GLAdFullScreen according to its "mraid" and "vast" flags. Failures set
 * fullscreen state 2 and report a MessageIds code through trackFullscreenLoaded, or report a
 * missed interstitial. The showOfflineAd flag changes how offline and null-reply cases are
 * reported. AdManager.fullscreenBlocked, which the timer can set, is checked before the request,
 * after it and before display.
 */
package com.solsatra.glads;

import android.os.Build;
import android.text.TextUtils;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.glads.debug.DebugFlags;

import org.json.JSONException;
import org.json.JSONObject;

final class FullScreenLoadThread extends Thread
{
	private String placement;
	private String cachedFile;
	private boolean showOfflineAd;
	
	FullScreenLoadThread(String placement, String cachedFile, boolean showOfflineAd)
	{
		this.placement = placement;
		this.cachedFile = cachedFile;
		this.showOfflineAd = showOfflineAd;
	}
	
	@Override
	public final void run()
	{
		String urlString = (AdManager.extraParams + AdManager.fullscreenQuery).replace("LOCATION", this.placement);
		String urlParams;

		GLAdFullScreen.bannerTag = (AdManager.trackingEnabled ? AppContext.getUuid() : "N/A");
		GLAdFullScreen.adUnitTag = this.placement;
		GLAdFullScreen.sessionTag = "";
		GLAdFullScreen.createTime = null;
		GLAdFullScreen.readyTime = null;
		GLAdFullScreen.finishLoadTime = null;
		// Default base URL; a "base_url" inside features overrides it below.
		GLAdFullScreen.baseUrl = AdManager.getExtraParams();
		
		if (AdManager.trackingEnabled)
		{
			urlParams = AdManager.getGLAdsPayload("&cached=" + this.cachedFile + "&uuid=" + GLAdFullScreen.bannerTag);
		}
		else
		{
			urlParams = AdManager.getGLAdsPayload("&cached=" + this.cachedFile);
		}
		
		// Offline handling: with showOfflineAd the attempt is tracked as MSG_AD_TIMEOUT and the
		// state set to 2, otherwise the placement is reported as a missed interstitial.
		if (!AdManager.isNetworkConnected())
		{
			if (AdManager.fullscreenBlocked)
			{
				DebugFlags.reportWarning("");
			}
			else if (this.showOfflineAd)
			{
				AdManager.trackFullscreenLoaded(MessageIds.MSG_AD_TIMEOUT);
				AdManager.setFullScreenState(2, false);
				DebugFlags.reportWarning("");
			}
			else
			{
				AdManager.missInterstitial(this.placement);
				DebugFlags.reportWarning("");
			}
		}
		else if (AdManager.extraParams == null)
		{
			AdManager.setFullScreenState(2, false);
			DebugFlags.reportWarning("");
		}
		else if (AdManager.fullscreenBlocked)
		{
			DebugFlags.reportWarning("");
		}
		else
		{
			new StringBuilder("showFullScreenAd urlString = ").append(urlString);
			new StringBuilder("showFullScreenAd urlParams = ").append(urlParams);
			// The timer starts before the blocking fetch and uses interstitialTimeout, the same
			// limit passed to postData.
			AdManager.startFullscreenTimer(this.placement, AdManager.interstitialTimeout, this.showOfflineAd);
			AdManager.startLoadingTracking(182345);
			
			String response;
			
			String extrasFolder = AppContext.getContext().getExternalFilesDir(null) + "/glads";
			
			// A non-empty fullscreenCachedFile replays a saved reply from the external files
			// folder instead of posting.
			if (!TextUtils.isEmpty(AdManager.fullscreenCachedFile))
			{
				response = AdUtils.readFileContent(extrasFolder, AdManager.fullscreenCachedFile);
				
				String cachedName = AdManager.fullscreenCachedFile;
			}
			else
			{
				response = AdManager.postData(urlString, urlParams, AdManager.interstitialTimeout);
			}
			
			// Only fresh server replies are written, and only when saveFullscreen is set.
			if ((!TextUtils.isEmpty(response)) && (AdManager.saveFullscreen) && (TextUtils.isEmpty(AdManager.fullscreenCachedFile)))
			{
				android.support.a.Utils.writeText(extrasFolder + "/fullscreen_", response);
			}
			
			AdManager.logToServer(response);
			
			if (AdManager.fullscreenBlocked)
			{
				DebugFlags.reportWarning("");
			}
			else if (response != null)
			{
				// This literal reply clears fullscreenFailLocation and ends the load with no state
				// change.
				if (response.equals("Showing Interstitial Fail"))
				{
					AdManager.fullscreenFailLocation = "";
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
						new StringBuilder("exception occured: ").append(ex.getMessage());
					}
					
					if (json != null)
					{
						String adSlot = json.optString("cached_id", "");
						
						GLAdFullScreen.sessionTag = adSlot;
						
						String trackingScript = json.optString("gl_tracking.js", "");
						
						DebugFlags.reportWarning(adSlot);
						
						// adConfig is parsed from every JSON reply before the action is checked.
						GLAdFullScreen.adConfig.parse(json);
						
						if (json.optString("action", "").equals("show"))
						{
							AdUtils.storeTrackingScript(adSlot, AdConfig.FULLSCREEN, trackingScript);
							
							// While an expanded BannerAd2 is showing, the fullscreen ad is refused
							// and tracked as MSG_REWARD_BLOCKED instead of being shown.
							if (BannerAd2.isExpanded())
							{
								AdManager.setFullscreenReady();
								AdManager.setFullScreenState(2, false);
								AdManager.trackFullscreenLoaded(MessageIds.MSG_REWARD_BLOCKED);
								DebugFlags.reportWarning("");
								
								return;
							}
							
							AdManager.stopLoadingTracking(182345);
							
							// Only the exact value "landscape" gives true; any other or missing
							// orientation gives false.
							final boolean landscape = json.optString("orientation", "").equals("landscape");
							
							JSONObject features = json.optJSONObject("features");
							
							String viewabilityVendor = null;
							boolean viewabilityAvid = false;
							boolean viewabilitySupported = true;
							
							if (features != null)
							{
								// isSkippable mirrors "send_video_complete", and is false when
								// features is absent.
								GLAdFullScreen.isSkippable = features.optBoolean("send_video_complete");
								GLAdFullScreen.baseUrl = features.optString("base_url", AdManager.getExtraParams());
								
								viewabilityVendor = features.optString("viewability", "");
								
								// viewabilityParams comes from the top level of the reply and is
								// read only when features exists.
								JSONObject viewabilityParams = json.optJSONObject("viewabilityParams");
								
								if (viewabilityParams != null)
								{
									viewabilityAvid = viewabilityParams.optBoolean("avid_video");
								}
								
								// This vendor value is turned off on API level 14 and below, and
								// it ends up as an empty string.
								if ((viewabilityVendor != null) && (viewabilityVendor.equals("moat")) && (Build.VERSION.SDK_INT <= 14))
								{
									viewabilitySupported = false;
								}
							}
							else
							{
								GLAdFullScreen.isSkippable = false;
							}
							
							if ((viewabilityVendor == null) || (!viewabilitySupported))
							{
								viewabilityVendor = "";
							}
							
							if (!AdManager.fullscreenBlocked)
							{
								// Dispatch order: "mraid" equal to "1" wins, then "vast" equal to
								// "1", and anything else is shown as a plain HTML ad with the
								// orientation flag.
								if (json.optString("mraid", "0").equals("1"))
								{
									MRAIDFullScreen.showAd(json.optString("content", ""), adSlot, trackingScript, viewabilityVendor, viewabilityAvid);
								}
								else if (json.optString("vast", "0").equals("1"))
								{
									JSONObject info = json.optJSONObject("info");
									
									int campaignId = 0;
									int creativeId = 0;
									int locationId = 0;
									boolean isRewardable = false;
									String currency = null;
									
									if (info != null)
									{
										try
										{
											new StringBuilder("VAST info JSON: \n").append(info.toString(1));
										}
										catch (Exception ex2)
										{
											new StringBuilder("exception occured: ").append(ex2.getMessage());
										}
										
										// Missing info fields default to 0.
										creativeId = info.optInt("creative_id", 0);
										campaignId = info.optInt("campaign_id", 0);
										locationId = info.optInt("location_id", 0);
										currency = info.optString("currency", null);
										// Rewardable needs both reward true and a currency. For
										// example, reward true with no currency gives false.
										isRewardable = (info.optBoolean("reward", false)) && (currency != null);
										
										new StringBuilder("is_rewardable:").append(isRewardable);
									}
									
									VASTFullScreen.showVast(json.optString("content", ""), creativeId, campaignId, locationId, isRewardable, currency);
								}
								else
								{
									GLAdFullScreen.show(json.optString("content", ""), this.placement, landscape, adSlot, trackingScript, viewabilityVendor, viewabilityAvid);
								}
								
								return;
							}
						}
						
						if (json.optString("action", "").equals("exit"))
						{
							String error = json.optString("error", null);
							
							if (error != null)
							{
								new StringBuilder("err loading fullscreen ad: ").append(error);
							}
						}
						
						// Reached for "exit", other actions, or a "show" that arrived after a
						// block; each is tracked as MSG_LOAD_ERROR.
						AdManager.setFullscreenReady();
						
						AdManager.setFullScreenState(2, false);
						AdManager.trackFullscreenLoaded(MessageIds.MSG_LOAD_ERROR);
						
						DebugFlags.reportWarning("");
					}
					else
					{
						// A reply that is not valid JSON is tracked as MSG_NO_AD.
						AdManager.setFullscreenReady();
						
						AdManager.setFullScreenState(2, false);
						AdManager.trackFullscreenLoaded(MessageIds.MSG_NO_AD);
						
						DebugFlags.reportWarning("");
					}
				}
			}
			else
			{
				if (!this.showOfflineAd)
				{
					// If the timer already finished, the miss is not reported again here. For
					// example, fullscreenTimerDone true gives shouldShowOffline false.
					boolean shouldShowOffline = true;
					
					if (AdManager.fullscreenTimerDone)
					{
						shouldShowOffline = false;
					}
					
					AdManager.setFullscreenReady();
					new StringBuilder("shouldShowOffline ").append(shouldShowOffline);
					
					if (shouldShowOffline)
					{
						AdManager.missInterstitial(this.placement);
					}
				}
				else
				{
					// In offline mode a null reply is tracked as MSG_OFFLINE_UNAVAILABLE instead
					// of as a miss.
					AdManager.setFullscreenReady();
					
					AdManager.setFullScreenState(2, false);
					AdManager.trackFullscreenLoaded(MessageIds.MSG_OFFLINE_UNAVAILABLE);
				}
				DebugFlags.reportWarning("");
			}
		}
	}
}
