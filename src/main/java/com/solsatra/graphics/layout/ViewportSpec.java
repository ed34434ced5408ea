package com.solsatra.graphics.layout;

/** 
 *  Object describing a rectangle on screen that will be used to show graphic content.
 *  The rectangle extent is specified by four fractions of the screen size (top, left, right, bottom), and by four offsets in pixels (top, left, right, bottom).
 *  0.f means the minimum value on the corresponding axis; 1.f means the maximum value. Screen coordinates' origin is at top left.
 *  Aspect ratio (width / height) can be set, e.g. for respecting the aspect ratio of some content displayed within the box.
 * 
 */
public final class ViewportSpec
{
	/**
	 * Fractions of the screen width (left, right) and of the screen height (top, bottom).
	 */
	public float top;
	public float left;
	public float right;
	public float bottom;

	/**
	 * Offsets added to the values above, in pixels.
	 */
	public float topOffset;
	public float leftOffset;
	public float rightOffset;
	public float bottomOffset;

	/**
	 * Width / height. It is read only when ratioByWidth or ratioByHeight is set, and it must then
	 * be above 0.
	 */
	public float aspectRatio;
	public boolean ratioByWidth;
	public boolean ratioByHeight;

	/**
	 * Defaults cover the whole screen with no pixel offsets. An aspectRatio of 0 with both ratio
	 * flags off means no aspect ratio is applied.
	 */
	public ViewportSpec()
	{
		top = left = 0.f;
		topOffset = leftOffset = 0.f;
		bottom = right = 1.f;
		bottomOffset = rightOffset = 0.f;
		aspectRatio = 0.f;
		ratioByWidth = ratioByHeight = false;
	};
};
