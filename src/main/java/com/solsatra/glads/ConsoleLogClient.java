/*
 * Reads the text of each web console message, then passes it on to the default WebChromeClient
 * handling.
 */
package com.solsatra.glads;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

final class ConsoleLogClient extends WebChromeClient
{

	@Override
	public final boolean onConsoleMessage(ConsoleMessage cm) 
	{
		cm.message();
		
		return super.onConsoleMessage(cm);
	}

}
