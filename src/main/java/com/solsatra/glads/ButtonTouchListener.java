/*
 * Gives the video close button press feedback with a translucent dark tint. A release inside the
 * button tears down the video player and calls the page's error callback, which is held by the
 * setup task.
 */
package com.solsatra.glads;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

final class ButtonTouchListener implements View.OnTouchListener
{
	private VideoPlayerSetupTask setupTask;

	ButtonTouchListener(VideoPlayerSetupTask videoSetup)
	{
		setupTask = videoSetup;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent evt)
	{
		boolean handled = false;
		ImageButton button = (ImageButton) view;

		float x = evt.getX();
		float y = evt.getY();

		switch (evt.getAction())
		{
			case (MotionEvent.ACTION_DOWN):
				button.setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
				handled = true;
				break;
			case (MotionEvent.ACTION_MOVE):
				// Dragging outside the button's bounds clears the tint so the press can be
				// cancelled, and moving back inside restores the tint.
				if (x < 0 || x > button.getWidth() || y < 0 || y > button.getHeight())
				{
					button.setColorFilter(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
				}
				else
				{
					button.setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
				}
				handled = true;
				break;
			case (MotionEvent.ACTION_UP):
				// A release outside the bounds only clears the tint, and the video stays open.
				if (x < 0 || x > button.getWidth() || y < 0 || y > button.getHeight())
				{
					button.setColorFilter(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
				}
				else
				{
					// close the video and notify the page's JavaScript
					GLAdFullScreen.isVideoPlaying = false;
					GLAdFullScreen.videoView = null;
					GLAdFullScreen.videoContainer.removeAllViews();
					GLAdFullScreen.fullScreenContainer.removeView(GLAdFullScreen.videoContainer);
					GLAdFullScreen.videoContainer = null;

					// The name comes from VideoPlayerSetupTask.errorCallback, so a manual close
					// reaches the page the same way a playback error does.
					GLAdFullScreen.webView.loadUrl("javascript:" + setupTask.errorCallback + "()");
				}
				handled = true;
		}

		return handled;
	}
}
