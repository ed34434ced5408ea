/*
 * Three integer mode constants; getModes hands out a clone so the shared array cannot be altered.
 */
package com.solsatra.glads;

final class AdMode
{
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	private static final int[] MODES = {
			MODE_ONE,
			MODE_TWO,
			MODE_THREE };
	public static int[] getModes() {
		return MODES.clone();
	};
}
