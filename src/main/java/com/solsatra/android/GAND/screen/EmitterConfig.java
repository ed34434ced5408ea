/*
 * Holds the settings for one particle emitter. The caller supplies the texture name, X and Y
 * velocity, gravity and loop flag. Every other field keeps a fixed default: 4000 ms life, 100
 * particles, a 100-particle maximum, alpha 255 and scale 1.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.gllib.anim.BitmapFont;

public final class EmitterConfig {
    public int emitRate;
    float velocityX;
    float velocityY;
    float gravity;
    int delay;
    public int lifeMs;
    public int particleCount;
    int maxParticles;
    boolean looping;
    int alpha;
    boolean loop;
    public float scale;
    String texture;

    /**
     * The defaults are assigned first, and the caller's values then overwrite the fields they
     * cover. emitRate is never assigned here, so it stays 0.
     */
    public EmitterConfig(final String texture, final float velocityX, final float velocityY, final float gravity, final boolean loop) {
        this.velocityX = 0.0f;
        this.velocityY = 0.0f;
        this.gravity = 0.0f;
        this.delay = 0;
        this.lifeMs = 4000;
        this.particleCount = 100;
        this.maxParticles = 100;
        this.looping = false;
        this.alpha = 255;
        this.loop = true;
        this.scale = 1.0f;
        this.texture = texture;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.gravity = gravity;
        this.loop = loop;
    }

    public EmitterConfig(final String texture, final float velocityX, final float velocityY, final boolean loop, final BitmapFont font) {
        // Delegates with gravity fixed at 0.0f.
        this(texture, velocityX, velocityY, 0.0f, loop);
    }
}
