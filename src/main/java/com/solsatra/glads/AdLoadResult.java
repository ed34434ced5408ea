package com.solsatra.glads;

/**
 * How a banner request ended, kept in AdManager.adState and reported with the idle event. The
 * failure codes are those of MessageIds.
 */
final class AdLoadResult
{
	public static int NONE = 0;
	public static int REQUESTED = MessageIds.MSG_UNKNOWN;
	public static int NO_FILL = MessageIds.MSG_OFFLINE_UNAVAILABLE;
	public static int CANCELLED = MessageIds.MSG_SHOW_FAILED;
}
