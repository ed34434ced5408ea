package com.solsatra.social.share;

import android.content.Intent;
import android.net.Uri;

import com.solsatra.android.wrapper.AppContext;

/**
 * The game's download page: the update address given by the services, the page language and the
 * update status, and opening the page in the device's browser.
 */
public final class SocialShare {
	/** The update state the services reported: 1 optional, 2 none needed, 3 mandatory. */
	private static int status = 0;
	private static String updateUrl = null;
	private static String language = "en";

	private SocialShare() {
	}

	public static void setStatus(int updateStatus) {
		status = updateStatus;
	}

	public static void setUpdateUrl(String url) {
		updateUrl = url;
	}

	public static String getDownloadUrl() {
		return updateUrl;
	}

	public static void setLanguage(String lang) {
		language = lang;
	}

	/**
	 * The download page in the chosen language, or null without an update address.
	 */
	public static String getDefaultPage() {
		if (updateUrl == null || updateUrl.trim().length() == 0) {
			return null;
		}
		return updateUrl + (updateUrl.indexOf('?') < 0 ? "?" : "&") + "lang=" + language;
	}

	public static void open(String page) {
		if (page == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppContext.getContext().startActivity(intent);
	}
}
