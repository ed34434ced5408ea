/*
 * An AdChromeClient, built from a web view client and a web view, that reads each console message
 * before deferring to its parent.
 */
package com.solsatra.glads;

import android.webkit.ConsoleMessage;
import android.webkit.WebView;

final class ConsoleWebChromeClient extends AdChromeClient
{

	ConsoleWebChromeClient(AdWebViewClient client, WebView viewTag)
	{
		super(client, viewTag);
	}

	@Override
	public final boolean onConsoleMessage(ConsoleMessage cm) 
	{
		cm.message();
		
		return super.onConsoleMessage(cm);
	}

}
