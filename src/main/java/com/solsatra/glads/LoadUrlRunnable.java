/*
 * Loads one URL into the callback's web view when run, swallowing any exception.
 */
package com.solsatra.glads;

final class LoadUrlRunnable implements Runnable
{
	private ModalExitCallback callback;
	private String url;

	LoadUrlRunnable(ModalExitCallback callback, String url)
	{
		this.callback = callback;
		this.url = url;
	}

	@Override
	public final void run()
	{
		try
		{
			callback.webView.loadUrl(url);
		}
		catch (Exception e) {}
	}
}
