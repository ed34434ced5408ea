/*
 * Resumes the web view held by its resume thread and restarts WebView timers, ignoring any errors.
 */
package com.solsatra.glads;

final class WebViewResumer implements Runnable
{
	private WebViewResumeThread resumeThread;

	WebViewResumer(WebViewResumeThread thread)
	{
		resumeThread = thread;
	}
	
	@Override
	public final void run()
	{
		try
		{
			resumeThread.webView.onResume();
			resumeThread.webView.resumeTimers();

		}
		catch (Exception e) {}
	}
}
