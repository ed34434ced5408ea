/*
 * Records each touch on the full-screen ad config and swallows touches during the first second
 * after startTime.
 */
package com.solsatra.glads;

import android.view.MotionEvent;
import android.view.View;

final class TouchDebounceListener implements View.OnTouchListener
{

	@Override
	public final boolean onTouch(View view, MotionEvent evt)
	{
		GLAdFullScreen.adConfig.markTouch();
		
		boolean consume = false;

		// swallow touches during the first second after start
		if (System.currentTimeMillis() - GLAdFullScreen.startTime < 1000)
		{
			consume = true;
		
		} else
		{
			// Zeroing startTime makes later touches pass as well, until startTime is set again.
			GLAdFullScreen.startTime = 0;
		}

		return consume;
	}

}
