/*
 * Resumes the full-screen web view, then calls the page's onResume(), ignoring any errors.
 */
package com.solsatra.glads;

final class ResumeWebViewTask implements Runnable
{
	ResumeWebViewTask(ResumeMediaTask mediaTask)
	{
	}

	@Override
	public final void run()
	{
		try
		{
			GLAdFullScreen.webView.onResume();

			GLAdFullScreen.webView.loadUrl("javascript:onResume()");

		} catch (Exception webEx) {}
	}
}
