/*
 * Empty type; a channel stores one as its listener.
 */
package com.solsatra.gllib.sound;

public interface SoundCallback
{
}
