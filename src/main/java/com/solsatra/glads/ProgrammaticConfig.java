/*
 * Holds the click-validation settings parsed from a "programmatic_config" JSON object, together
 * with the touch and start times used to judge a click. parse resets everything first, so without
 * that object programmatic stays off and isClickValid returns false. Callers record times with
 * markStart and markTouch, and isClickValid compares the current time against them.
 */
package com.solsatra.glads;

import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProgrammaticConfig {

	public boolean		programmaticEnabled;

	private boolean		timerOnTouch;
	private int			timerOnTouchTime;		// ms
	private boolean		ignoreTouchOnStart;
	private int 		ignoreTouchOnStartTime;	// ms
	public 	String		prefixUrl;
	String				jsCallback;
	public 	String		userAgent;
	public 	String		forceWindowOpen;
	Vector<String>		partnerClickTrackingUrls;

	private Date touchDate;
	private Date startDate;

	String programmaticConfigJson;

	public ProgrammaticConfig() {
		partnerClickTrackingUrls = new Vector<String>();
		resetState();
	}

	/**
	 * Defaults used at construction and before every parse. ignoreTouchOnStart defaults off here,
	 * but parse turns it on when the object lacks that key.
	 */
	public void resetState() {
		programmaticEnabled 	= false;
		timerOnTouch 			= true;
		ignoreTouchOnStart		= false;
		timerOnTouchTime 		= 1000;
		ignoreTouchOnStartTime 	= 100;
		prefixUrl 				= "";
		jsCallback 				= "glftAfterClickDetection";
		userAgent 				= "";
		forceWindowOpen			= "none";

		partnerClickTrackingUrls.clear();

		touchDate	= null;
		startDate	= null;

		programmaticConfigJson = "";
	}

	public void markTouch() {
		touchDate 	= new Date();
	}

	public void markStart() {
		startDate 	= new Date();
	}

	public boolean isClickValid() {
		if (programmaticEnabled == false) {
			return false;
		}

		boolean result = true;

		Date currDate = new Date();

		// touch on start
		if (ignoreTouchOnStart) {
			// Passes when no touch was marked or the last touch is older than the window. With 100
			// ms, a touch 50 ms ago fails.
			result = result && (touchDate == null || (currDate.getTime() - touchDate.getTime()) > ignoreTouchOnStartTime);
		}

		// timer on touch
		if (timerOnTouch) {
			// Requires markStart to have run within timerOnTouchTime. With 1000 ms, a start 1,200
			// ms ago fails, and no start at all also fails.
			result = result && (startDate != null && (currDate.getTime() - startDate.getTime()) <= timerOnTouchTime);
		}

		return result;
	}

	public boolean isForceExternal() {
		// Only the exact string "external" forces it; other values such as the default "none" do
		// not.
		return forceWindowOpen.equals("external");
	}

	public void parse(JSONObject json) {
		resetState();

		JSONObject jsonProgrammatic = json.optJSONObject("programmatic_config");

		if (jsonProgrammatic != null) {
			programmaticEnabled = true;
			programmaticConfigJson = jsonProgrammatic.toString();

			prefixUrl = jsonProgrammatic.optString("prefix_url");
			timerOnTouch = jsonProgrammatic.optBoolean("timer_on_touch_enabled", true);
			timerOnTouchTime = jsonProgrammatic.optInt("timer_on_touch_time", 1000);
			ignoreTouchOnStart = jsonProgrammatic.optBoolean("ignore_touch_on_start_enabled", true);
			ignoreTouchOnStartTime = jsonProgrammatic.optInt("ignore_touch_on_start_time", 100);
			jsCallback = jsonProgrammatic.optString("js_callback", "glftAfterClickDetection");
			userAgent = jsonProgrammatic.optString("user_agent", "");
			forceWindowOpen = jsonProgrammatic.optString("force_window_open", "none");

			JSONArray array = jsonProgrammatic.optJSONArray("partner_click_tracking");
			if (array != null) {
				try {
					// An element that getString rejects ends the loop, and URLs read before it are
					// kept.
					for (int i = 0; i < array.length(); i++) {
						partnerClickTrackingUrls.add(array.getString(i));
					}
				} catch (Exception ex) {

				}
			}
		}
	}
}
