/*
 * Record of one queued channel command: a type code, a parameter, a volume and a pan.
 */
package com.solsatra.gllib.sound;

final class SoundCommand {
	int param;
	int type;
	int pan;
	int volume;

	public SoundCommand(int command, int value, int _volume, int _pan) {
		type = command;
		param = value;
		volume = _volume;
		pan = _pan;
	}
}
