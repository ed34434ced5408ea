/*
 * Identifies a client by name, id and key, and fills any missing value with a default: name
 * "anonymous", id from Utils.getUuid, and key from Utils.md5Hex of the id.
 */
package com.solsatra.gllib.federation;

public final class ClientTag {
	public String name;
	public String id;
	public String key;
	/**
	 * Caches the "name:id" text. Only the private setters clear it, so direct writes to the public
	 * fields leave the old text in place.
	 */
	private String cached;

	public ClientTag() {
		this(null, null, null);
	}

	public ClientTag(String name, String id, String key) {
		super();
		if(name == null) {
			this.setName("anonymous");
		}
		else {
			this.setName(name);
		}

		if(id == null) {
			this.setId(android.support.a.Utils.getUuid());
		}
		else {
			this.setId(id);
		}

		if(key == null) {
			this.key = android.support.a.Utils.md5Hex(this.id);
		}
		else {
			this.key = key;
		}
	}

	private ClientTag setId(String id) {
		this.id = id;
		this.cached = null;
		return this;
	}

	private ClientTag setName(String name) {
		this.name = name;
		this.cached = null;
		return this;
	}

	@Override
	public final String toString() {
		if(this.cached == null) {
			// A tag named "player" with id "7" gives "player:7".
			this.cached = this.name + ':' + this.id;
		}

		return this.cached;
	}
}
