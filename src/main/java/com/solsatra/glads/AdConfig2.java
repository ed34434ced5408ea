/*
 * Mutable holder of ad settings and counters; the four string fields start as "0" or empty rather
 * than null.
 */
package com.solsatra.glads;

final class AdConfig2
{
	public int requestedWidth;
	public int requestedHeight;
	public int startDelay;
	public int closeDelay;
	public int timeoutSeconds;
	public int retryCount;
	public int priority;
	public int viewCount;
	public int clickCount;
	public int impressionCount;
	public int errorCode;
	public float volume;
	public String rewardValue = "0";
	public String rewardName = "";
	public String placement = "";
	public String extraData = "";
	public float scale;
}
