/*
 * Resuming triggers a music focus check in SoundEngine, and exiting releases SoundEngine.
 */
package com.solsatra.gllib.render;

import com.solsatra.gllib.sound.SoundEngine;

public class RenderBridge {

    public void onResume()
    {
        SoundEngine.checkMusicFocus();
    }

    public void onExit()
    {
        SoundEngine.release();
    }
}
