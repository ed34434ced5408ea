/*
 * Immutable holder of eight public final values: four flags, two strings and two Long times. They
 * are set only through the constructors. The static initializer builds a Sentinel and a Settings
 * with every value false or null, and keeps neither.
 */
package com.google.android.gms.config;

public final class Settings {

	static {
		new Sentinel();
		// The instance is not stored, so this line only runs when the class is first initialized.
		new Settings(false, false, null, false, null, false, (Long) null, (Long) null);
	}

	public final boolean active;
	public final boolean optedIn;
	public final Long endTime;
	public final boolean enabled;
	public final boolean verified;
	public final String label;
	public final String note;
	public final Long startTime;

	private Settings(boolean enabled, boolean verified, String label, boolean optedIn, String note, boolean active, Long startTime, Long endTime) {
		this.enabled = enabled;
		this.verified = verified;
		this.label = label;
		this.optedIn = optedIn;
		this.active = active;
		this.note = note;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/* synthetic */ Settings(boolean enabled, boolean verified, String label, boolean optedIn, String note, boolean active, Long startTime, Long endTime, byte marker) {
		// The byte argument is ignored; all eight values pass to the private constructor
		// unchanged.
		this(enabled, verified, label, optedIn, note, active, startTime, endTime);
	}
}
