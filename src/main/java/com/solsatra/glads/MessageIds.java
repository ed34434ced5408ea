/*
 * Integer outcome codes that the load threads pass to trackFullscreenLoaded or store in
 * AdManager.adState.
 */
package com.solsatra.glads;

final class MessageIds
{
	public static int MSG_AD_TIMEOUT = 207942;
	public static int MSG_NO_AD = 209321;
	public static int MSG_OFFLINE_UNAVAILABLE = 207943;
	public static int MSG_LOAD_ERROR = 207944;
	public static int MSG_SHOW_FAILED = 207956;
	public static int MSG_UNKNOWN = 212346;
	public static int MSG_REWARD_BLOCKED = 207955;
}
