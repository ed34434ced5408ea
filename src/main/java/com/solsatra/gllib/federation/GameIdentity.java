/*
 * Reads the game's identity from app properties and joins the parts into a colon-separated id
 * string. A field is filled only while it is null, so values set earlier survive a reload. Filling
 * an identity part clears the cached string, while version and defaultKey leave it alone.
 */
package com.solsatra.gllib.federation;

import com.solsatra.gllib.GLLib;

public final class GameIdentity {
	private String gameGuid;
	public String version;
	private String rootSite;
	private String cachedId;
	public String shop;
	public String productId;
	private String platform;
	public String defaultKey;

	public GameIdentity() {
		super();
		this.loadFields();
	}

	private void loadFields() {
		String value;
		if(this.rootSite == null) {
			value = GLLib.getAppProperty("GAME-SPACE");
			this.cachedId = null;
			this.rootSite = value;
		}

		if(this.productId == null) {
			value = GLLib.getAppProperty("GAME-PRODUCT-ID");
			this.cachedId = null;
			this.productId = value;
		}

		if(this.gameGuid == null) {
			value = GLLib.getAppProperty("GAME-GGI");
			this.cachedId = null;
			this.gameGuid = value;
		}

		if(this.version == null) {
			this.version = GLLib.getAppProperty("MIDlet-Version");
		}

		if(this.platform == null) {
			value = GLLib.getAppProperty("GAME-PLATFORM");
			this.cachedId = null;
			this.platform = value;
		}

		if(this.shop == null) {
			value = GLLib.getAppProperty("GAME-SHOP");
			this.cachedId = null;
			this.shop = value;
		}

		// The key the packaged and cached remote configs are encrypted with.
		if(this.defaultKey == null) {
			this.defaultKey = GLLib.getAppProperty("GAME-CONFIG-KEY");
		}
	}

	@Override
	public final String toString() {
		if(this.cachedId == null) {
			// A null productId triggers one more attempt to load every still-null property before
			// the string is built.
			if(this.productId == null) {
				this.loadFields();
			}

			// With rootSite "s", productId "p", gameGuid "g", version "v", platform "a" and shop
			// "x", the result is "s:p:g:v:a:x". A null or empty rootSite or shop drops that part.
			this.cachedId = this.productId + ':' + this.gameGuid + ':' + this.version + ':' + this.platform;
			if((this.rootSite != null) && (!"".equals(this.rootSite))) {
				this.cachedId = this.rootSite + ':' + this.cachedId;
			}

			if((this.shop != null) && (!"".equals(this.shop))) {
				this.cachedId += ':' + this.shop;
			}
		}

		return this.cachedId;
	}
}
