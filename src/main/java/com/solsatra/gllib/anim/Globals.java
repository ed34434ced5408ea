package com.solsatra.gllib.anim;

/**
 * Engine-wide animation settings.
 */
public final class Globals {
    /** Milliseconds per animation frame: animations are authored at 30 frames a second. */
    public static float frameDuration = 1000.0f / 30.0f;

    private Globals() {
    }
}
