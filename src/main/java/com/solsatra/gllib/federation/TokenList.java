/*
 * Keeps the tokens of space-separated text in first-seen order, without duplicates. Their joined
 * text is rebuilt only when a call adds something.
 */
package com.solsatra.gllib.federation;

import java.util.ArrayList;

public final class TokenList {
	private ArrayList<String> tokens;
	private StringBuilder joinBuffer;
	private String joined;

	public TokenList() {
		this.tokens = new ArrayList<String>();
		this.joined = "";
		this.joinBuffer = new StringBuilder();
	}

	public final boolean addTokens(String text) {
		boolean added = false;
		if(text != null) {
			String[] parts = text.split(" ");
			int i = 0;
			while(i < parts.length) {
				// Holding "a", adding "b a c" appends b and c, returns true and yields "a b c".
				if(this.tokens.indexOf(parts[i]) == -1) {
					this.tokens.add(parts[i]);
					added = true;
				}

				++i;
			}

			if(added) {
				this.joinBuffer.setLength(0);
				int j = 0;
				while(j < this.tokens.size()) {
					this.joinBuffer.append(this.tokens.get(j));
					this.joinBuffer.append(" ");
					++j;
				}

				// trim drops the trailing separator.
				this.joined = this.joinBuffer.toString().trim();
			}
		}

		return added;
	}

	@Override
	public final String toString() {
		return this.joined;
	}
}
