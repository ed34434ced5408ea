/*
 * Sends the back key on the video view to GLAdFullScreen.JSInterface.handleBackKey and consumes
 * it, leaving every other key unhandled.
 */
package com.solsatra.glads;

import android.view.KeyEvent;
import android.view.View;

final class BackKeyListener implements View.OnKeyListener
{
	BackKeyListener(VideoPlayerSetupTask setupTask)
	{
	}

	@Override
	public final boolean onKey(View view, int keyCode, KeyEvent event)
	{
		boolean handled;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			GLAdFullScreen.JSInterface.handleBackKey();
			
			handled = true;
		
		} else
		{
			handled = false;
		}

		return handled;
	}
}
