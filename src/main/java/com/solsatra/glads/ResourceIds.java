/*
 * Public holder of a fixed array of ten integer message IDs.
 */
package com.solsatra.glads;

public final class ResourceIds
{
	public static final int[] messageIds = {
			219666,
			219672,
			165062,
			209296,
			209318,
			219670,
			219671,
			229216,
			222356,
			222353 };
}
