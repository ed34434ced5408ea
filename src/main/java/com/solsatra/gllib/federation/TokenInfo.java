/*
 * Plain holder pairing an access token with a URL, with no logic.
 */
package com.solsatra.gllib.federation;

public final class TokenInfo {
	public String accessToken;
	public String url;

	public TokenInfo() {
		super();
	}
}
