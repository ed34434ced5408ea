package com.solsatra.android.GAND.GloftLB2P;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solsatra.android.wrapper.AppContext;

/**
 * The in-game browser: a full-screen web page over the game. Opened as a modal (for an ad's
 * "modalwebview:" link) it tells its ModalExitListener when it closes.
 */
public final class InGameBrowserActivity extends Activity {
	/** Language index of the page (the game's order of languages). */
	public static int language;
	static String url;
	static ModalExitListener modalListener;
	static InGameBrowserActivity current;
	private WebView webView;

	public static void setUrl(String pageUrl) {
		url = pageUrl;
	}

	public static void openBrowser(String pageUrl) {
		url = pageUrl;
		modalListener = null;
		start();
	}

	/**
	 * params are the page's extra settings; this browser needs none.
	 */
	public static void openModal(String pageUrl, ModalExitListener listener, String params) {
		url = pageUrl;
		modalListener = listener;
		start();
	}

	public static void closeBrowser() {
		if (current != null) {
			current.finish();
		}
	}

	private static void start() {
		Intent intent = new Intent(AppContext.getContext(), InGameBrowserActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppContext.getContext().startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		ModalExitListener listener = modalListener;
		modalListener = null;
		if (listener != null) {
			listener.onModalExit("closed", "");
		}
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
}
