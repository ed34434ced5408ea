/*
 * Holds the outcome of one HTTP request as public fields: status, message, date, Etag, caller tag,
 * error body, a failure flag, and the body as text, raw bytes or both. HttpRequest builds it, and
 * getText() turns the bytes into UTF-8 text on first use and caches the result.
 */
package com.solsatra.gllib.http;

import com.solsatra.gllib.GLLib;

import java.io.UnsupportedEncodingException;

public final class HttpResponse {
	public String etag;
	public String text;
	public byte[] data;
	public int statusCode;
	public String statusMessage;
	public boolean failed;
	public String tag;
	private Exception error;
	public long date;
	public String errorBody;
	
	
	/**
	 * Field-by-field copy; the data array is shared, not cloned.
	 */
	public HttpResponse(HttpResponse response) {
		this.etag = response.etag;
		this.text = response.text;
		this.data = response.data;
		this.tag = response.tag;
		this.statusCode = response.statusCode;
		this.statusMessage = response.statusMessage;
		this.error = response.error;
		this.failed = response.failed;
		this.date = response.date;
		this.errorBody = response.errorBody;
	}
	
	public HttpResponse(String text, byte[] data, String tag, int statusCode,
			String message, Exception error, boolean failed, long date, String errorBody)
	{
		this.text = text;
		this.data = data;
		this.tag = tag;
		this.statusCode = statusCode;
		this.statusMessage = message;
		this.error = error;
		this.failed = failed;
		this.date = date;
		this.errorBody = errorBody;
	}
	
	public final String getText() {
		String retval = null;

		// Stored text wins even when empty, so a binary response with text "" returns "" without
		// decoding; with neither text nor data set the result is null.
		if (this.text != null) {
			retval = this.text;
		} else if (this.data != null) {
			try {
				this.text = new String(this.data, "UTF-8");
				retval = this.text;
			} catch (UnsupportedEncodingException e) {
				GLLib.logException(e);
			}
		}
		return retval;
	}
}
