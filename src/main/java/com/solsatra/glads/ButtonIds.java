/*
 * Mutable static integer IDs for close, back, play and none buttons.
 */
package com.solsatra.glads;

final class ButtonIds
{
	public static int ID_CLOSE = 165089;
	public static int ID_BACK = 165088;
	public static int ID_PLAY = 165090;
	public static int ID_NONE = 0;
}
