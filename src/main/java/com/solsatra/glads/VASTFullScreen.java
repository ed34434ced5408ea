/*
 * Holds one fullscreen VAST video's state in static fields. showVast posts creation to the ad
 * container. The constructor resets the counters and flags, runs setup, and creates a VASTPlayer
 * that loads the video data. trackEvent and reportPlay send tracking with the stored ids, and
 * onPause sends a back event. Elapsed times exclude paused time, which onPause and onResume
 * accumulate. close and reset clear the set-up flag and restart the ads.
 */
package com.solsatra.glads;

import android.annotation.SuppressLint;

import com.solsatra.glads.vast.VASTPlayer;
import com.solsatra.glads.vast.model.TRACKING_EVENTS_TYPE;

public class VASTFullScreen
{
    private static int creativeId;

	private static int campaignId;
    
	private static int locationId;

	/**
	 * Read when the close event is tracked after the video completes.
	 */
	static boolean trackOnClose;

	private static String trackUrl;

	private static String TAG = "GLAds VAST";

	static VASTPlayer vastPlayer = null;

	private static boolean isSetUp = false;

	private static long startTime = 0;

	/**
	 * Total paused milliseconds, subtracted from every reported duration.
	 */
	private static long pausedMillis = 0;

	private static long pauseStartMillis = 0;

	private static boolean isComplete = false;

	/**
	 * Set by reportPlay so the next onPause is not counted as a back press.
	 */
	private static boolean suppressBack = false;

	/**
	 * Once the close is tracked, later pauses send no back event.
	 */
	private static boolean isClosing = false;

	VASTFullScreen(final String videoData, final int creativeId, final int campaignId, final int locationId, final boolean trackOnClose, final String trackUrl)
	{
		VASTFullScreen.creativeId = creativeId;
		VASTFullScreen.campaignId = campaignId;
		VASTFullScreen.locationId = locationId;
		VASTFullScreen.trackOnClose = trackOnClose;
		VASTFullScreen.trackUrl = trackUrl;

		VASTFullScreen.isComplete = false;

		VASTFullScreen.suppressBack = false;

		pausedMillis = 0;
		pauseStartMillis = 0;
		isClosing = false;

		setup();

		vastPlayer = new VASTPlayer(AdManager.getAdContainer().getContext(), new VastListener(this));
		vastPlayer.loadVideoWithData(videoData);
	}

	static void showVast(final String videoData, final int creativeId, final int campaignId, final int locationId, final boolean trackOnClose, final String trackUrl)
	{
		// Skipped while fullScreenAdState is 1 or when no ad container exists.
		if(AdManager.fullScreenAdState != 1 && AdManager.getAdContainer() != null)
			AdManager.getAdContainer().post(
			new VastCreateRunnable(videoData, creativeId, campaignId, locationId, trackOnClose, trackUrl));
	}

	/**
	 * Also suppresses the back event of the next pause.
	 */
	public static void reportPlay()
	{
		suppressBack = true;
		AdConfig2 config2 = new AdConfig2();
		config2.timeoutSeconds = 165062;
		config2.retryCount = 165064;
		config2.priority = ButtonIds.ID_PLAY;
		config2.requestedHeight = creativeId;
		config2.startDelay = campaignId;
		config2.closeDelay = locationId;
		config2.requestedWidth = 182346;
		config2.rewardValue = "0";
		config2.clickCount = (int) ((System.currentTimeMillis() - startTime - pausedMillis) / 1000); // time elapsed from start to play, without paused time
		AdManager.trackEvent(config2);
	}

	/**
	 * Unless the video is closing or the back event is suppressed, a pause is tracked as a back
	 * press. In either case, the suppression flag is cleared and the pause start time is recorded.
	 */
	public static void onPause()
	{
		if (!isClosing && !suppressBack) {
			// back button pressed track event
			AdConfig2 config2 = new AdConfig2();
			config2.timeoutSeconds = 165062;
			config2.retryCount = 165064;
			config2.priority = ButtonIds.ID_BACK;
			config2.requestedHeight = creativeId;
			config2.startDelay = campaignId;
			config2.closeDelay = locationId;
			config2.requestedWidth = 182346;
			config2.rewardValue = "0";
			config2.clickCount = (int) ((System.currentTimeMillis() - startTime - pausedMillis) / 1000); // time elapsed from start to back, without paused time
			AdManager.trackEvent(config2);
		}
		suppressBack = false;
		pauseStartMillis = System.currentTimeMillis();
	}

	/**
	 * Adds the time since the last onPause; nothing is added if no pause has been recorded yet.
	 */
	public static void onResume()
	{
		if (pauseStartMillis != 0)
			pausedMillis += System.currentTimeMillis() - pauseStartMillis;
	}

	/**
	 * Clearing isSetUp lets the next setup run again before the ads restart.
	 */
	static void reset(final boolean restart)
	{
		instance = null;
		isSetUp = false;

		AdManager.restartAds(restart, false);
	}

	static void close()
	{
		reset(false);
	}

	@SuppressLint("NewApi")
	static void setup()
	{
		if (isSetUp || AdManager.getAdContainer() == null)
			return;

        isSetUp = true;
	} // setup

    static VASTFullScreen instance = null;

    /**
     * finishLoadTime is set by the first tracked event of any type. Only start and close send
     * events; complete just marks the video finished, and other types are ignored.
     */
    public static void trackEvent(TRACKING_EVENTS_TYPE event) {

        if(GLAdFullScreen.finishLoadTime == null) {
            GLAdFullScreen.finishLoadTime = AdUtils.currentTimestamp();
        }

        AdConfig2 config2 = new AdConfig2();
        config2.requestedWidth = 182346;

        config2.closeDelay = locationId;
        config2.startDelay = campaignId;
        config2.requestedHeight = creativeId;
        config2.rewardValue = "0";
        config2.timeoutSeconds = 165062;

        switch(event)
        {
            case start: {
                config2.priority = ButtonIds.ID_NONE;
                config2.clickCount = 0;
                config2.retryCount = 165063;
                startTime = System.currentTimeMillis();
                break;
            }
            case complete:
            {
                VASTFullScreen.isComplete = true;
                return;
            }
            case close:
            {
                // Example: start at 0, a pause from 5,000 to 8,000 ms and a close at 20,000 give
                // (20000 - 0 - 3000) / 1000 = 17 seconds.
                config2.clickCount = (int) ((System.currentTimeMillis() - startTime - pausedMillis) / 1000); // time elapsed from start to close, without paused time
                isClosing = true;

                // A completed video is tracked with ID_NONE and may also hit trackUrl; an
                // unfinished one is reported with ID_CLOSE.
                if(isComplete){
                    config2.retryCount = 165065;
                    config2.priority = ButtonIds.ID_NONE;
                    if (trackOnClose)
                        AdManager.noopHandler(VASTFullScreen.trackUrl, true);
                }
                else{
                    config2.retryCount = 165064;
                    config2.priority = ButtonIds.ID_CLOSE;
                }

                break;
            }
            default:
            {
                return;
            }
        }

        AdManager.trackEvent(config2);
    }
};
