/*
 * Pairs a request's action with its HTTP response, and decodes the body once on first use.
 */
package com.solsatra.gllib.federation;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.http.HttpResponse;

public final class ResponseHolder {
	String body;
	public RequestSpec action;
	public HttpResponse response;

	public ResponseHolder(RequestSpec action, HttpResponse response) {
		super();
		this.action = action;
		this.response = response;
	}

	public final boolean isFailed() {
		return this.response.failed;
	}

	public final String getBody() {
		String result = null;
		if(this.response == null) {
		}
		else {
			// The text is normalized, then sanitized, then cached. The queue may preset body, as
			// it does with an etag.
			if(this.body == null) {
				this.body = this.response.getText();
				this.body = GLLib.normalizeText(this.body);
				this.body = GLLib.sanitizeText(this.body);
			}

			result = this.body;
		}

		return result;
	}
}
