package com.solsatra.gllib.render;

import com.solsatra.gllib.sound.SoundEngine;

/**
 * Both methods only delegate to SoundEngine; no render state is touched here.
 */
public class RenderBridge {

    public void release()
    {
        SoundEngine.checkMusicFocus();
    }

    public void reset()
    {
        SoundEngine.release();
    }
}
