/*
 * Builds a video player on top of the full-screen layout: a full-size container holding a centered
 * VideoView and, when an image is given, a close button in the top-right corner. It stores the
 * page's error and completion callback names, which the error, completion and close-button
 * listeners read back to call the page. The shared GLAdFullScreen fields it sets are the ones the
 * cleanup and resume tasks check.
 */
package com.solsatra.glads;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

final class VideoPlayerSetupTask implements Runnable
{
	private String videoUrl;
	/**
	 * Name of a JavaScript function, called with no arguments, on a playback error or when the
	 * close button is released inside its bounds.
	 */
	final String errorCallback;
	/**
	 * Name of a JavaScript function, called with no arguments, when playback reaches the end.
	 */
	final String completionCallback;

	private Bitmap closeButtonImage;
	private GLAdFullScreen.JSInterface jsInterface;

	VideoPlayerSetupTask(GLAdFullScreen.JSInterface jsIntrf, String videoLink, String onErrorCallback, String onCompletionCallback, Bitmap btnImage)
	{
		jsInterface = jsIntrf;
		videoUrl = videoLink;
		errorCallback = onErrorCallback;
		completionCallback = onCompletionCallback;
		closeButtonImage = btnImage;
	}

	@Override
	public final void run()
	{
		// Set first, because the cleanup and resume tasks act on the video only while this flag is
		// true and videoView is non-null.
		GLAdFullScreen.isVideoPlaying = true;

		GLAdFullScreen.videoContainer = new RelativeLayout(jsInterface.context);
		GLAdFullScreen.fullScreenContainer.addView(GLAdFullScreen.videoContainer, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// create the video view
		GLAdFullScreen.videoView = new VideoView(jsInterface.context);
		RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		videoViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// align in the center of the parent
		GLAdFullScreen.videoContainer.addView(GLAdFullScreen.videoView, videoViewLayoutParams);

		// disable the default media controller
		GLAdFullScreen.videoView.setMediaController(null);

		// set the video source
		GLAdFullScreen.videoView.setVideoURI(Uri.parse(videoUrl));
		GLAdFullScreen.videoView.requestFocus();

		// Playback starts only once the media is prepared, through VideoPreparedListener.
		GLAdFullScreen.videoView.setOnPreparedListener(new VideoPreparedListener(this));
		GLAdFullScreen.videoView.setOnErrorListener(new VideoErrorListener(this));
		GLAdFullScreen.videoView.setOnCompletionListener(new VideoCompletionListener(this));
		// get notified when the back button is pressed
		GLAdFullScreen.videoView.setOnKeyListener(new BackKeyListener(this));

		// add a close button if an image was given
		if (closeButtonImage != null)
		{
			ImageButton closeButton = new ImageButton(jsInterface.context);
			closeButton.setImageBitmap(closeButtonImage);
			closeButton.setBackgroundColor(Color.TRANSPARENT);
			closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
			closeButton.setPadding(0, 0, 0, 0);

			int dps = 70;
			// Converts 70 dp to pixels for the button's square size, e.g. 140 px at a display
			// density of 2.0.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, jsInterface.context.getResources().getDisplayMetrics());

			RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(padding, padding);
			closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			GLAdFullScreen.videoContainer.addView(closeButton, closeButtonLayoutParams);

			closeButton.setOnTouchListener(new ButtonTouchListener(this));
		}
	}
}
