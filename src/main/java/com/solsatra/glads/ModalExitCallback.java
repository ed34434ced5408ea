/*
 * Reports a modal browser exit to the owning web view's JavaScript by posting a javascript: URL
 * that carries the quoted status and message.
 */
package com.solsatra.glads;

import android.webkit.WebView;

import com.solsatra.android.GAND.GloftLB2P.ModalExitListener;

import org.json.JSONObject;

final class ModalExitCallback implements ModalExitListener
{
	final WebView webView;

	ModalExitCallback(WebView view)
	{
		webView = view;
	}

	@Override
	public void onModalExit(String status, String message)
	{
		try
		{
			String url = String.format("javascript:onModalWebViewExit(%s, %s);", toJsString(status), toJsString(message));
			webView.post(new LoadUrlRunnable(this, url));
		}
		catch (Exception e) {}
	}

	/**
	 * Percent signs are escaped because javascript: URLs are percent-decoded, and U+2028/2029
	 * because JavaScript treats them as line breaks. A null value becomes the quoted string
	 * "null".
	 */
	private static String toJsString(String value)
	{
		return JSONObject.quote(String.valueOf(value))
				.replace("%", "\\u0025")
				.replace(String.valueOf((char) 0x2028), "\\u2028")
				.replace(String.valueOf((char) 0x2029), "\\u2029");
	}
}
