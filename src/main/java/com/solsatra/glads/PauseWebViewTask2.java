/*
 * Notifies the full-screen page through onPause(), then pauses its web view, ignoring errors.
 */
package com.solsatra.glads;

final class PauseWebViewTask2 implements Runnable
{

	@Override
	public final void run()
	{
		try
		{
			GLAdFullScreen.webView.loadUrl("javascript:onPause()");
			GLAdFullScreen.webView.onPause();

		}
		catch (Exception webEx) {}
	}

}
