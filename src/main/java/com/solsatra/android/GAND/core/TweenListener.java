/*
 * Tween.update calls onComplete on its listener once the final repeat finishes.
 */
package com.solsatra.android.GAND.core;

public interface TweenListener
{
	public void onComplete(Tween tween);
}
