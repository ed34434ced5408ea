package com.solsatra.gllib.federation;

import java.util.ArrayList;

public final class TokenList {
	private ArrayList<String> tokens;
	private StringBuilder nodeFields;
	private String builder;

	public TokenList() {
		this.tokens = new ArrayList<String>();
		this.builder = "";
		this.nodeFields = new StringBuilder();
	}

	/**
	 * Splits on single spaces and keeps each part that is not already held, in first-seen order.
	 * It returns true only when something new was added, and only then rebuilds the joined string.
	 */
	public final boolean addTokens(String text) {
		boolean added = false;
		if(text != null) {
			String[] parts = text.split(" ");
			int i = 0;
			while(i < parts.length) {
				if(this.tokens.indexOf(parts[i]) == -1) {
					this.tokens.add(parts[i]);
					added = true;
				}

				++i;
			}

			if(added) {
				this.nodeFields.setLength(0);
				int j = 0;
				while(j < this.tokens.size()) {
					this.nodeFields.append(this.tokens.get(j));
					this.nodeFields.append(" ");
					++j;
				}

				// Trim drops the trailing separator, so tokens "a" and "b" give "a b".
				this.builder = this.nodeFields.toString().trim();
			}
		}

		return added;
	}

	@Override
	public final String toString() {
		return this.builder;
	}
}
