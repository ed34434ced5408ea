/*
 * Audio focus listener that ignores every focus change it receives.
 */
package com.solsatra.glads;

import android.media.AudioManager;

final class NoOpAudioFocusListener implements AudioManager.OnAudioFocusChangeListener
{
	public final void onAudioFocusChange(int focusChange)
	{
	}
}
