/*
 * Applies the low profile. applyRenderFlags() turns on the software fallback, caps LOD levels and
 * retries at 3, and sets a 262144-byte texture budget. update() overwrites only a subset of
 * GameConfig fields. Design and screen sizes aren't assigned here, so they keep the values from
 * whichever profile or default ran before.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.gllib.render.RenderConfig;

public final class LowQualityConfig extends GameConfig {
    public static void applyRenderFlags() {
        RenderConfig.useTextureFiltering = true;
        RenderConfig.maxSpritesPerBatch = 60;
        RenderConfig.useFrameCapture = false;
        RenderConfig.frameTimeoutMs = 750;
        RenderConfig.useSoftwareFallback = true;
        RenderConfig.useDithering = true;
        RenderConfig.maxLodLevels = 3;
        RenderConfig.maxRetries = 3;
        RenderConfig.useSorting = false;
        RenderConfig.textureMemoryBudget = 262144;
    }

    public static void update() {
        idleTimeoutMs = 3000;
        scaleFactor = 0.375f;
        offsetX = -25;
        offsetY = 94;
        // The texture size is 512 × 512, the same as the mid profile, while the high profile uses
        // 1024 × 512.
        textureWidth = 512;
        textureHeight = 512;
        thumbSize = 104;
        goldCap = 250;
        levelCount = 5;
        pauseDelayMs = 125;
        difficultyScale = 0.4f;
        maxPopulation = 150;
        workerCount = 16;
        buildQueueLimit = 156;
        unitCapacity = 63;
        iconSize = 11;
        panelHeight = 68;
        hudHeight = 94;
        cityMapWidth = 188;
        cityMapHeight = 281;
        tutorialEnabled = false;
        animationsEnabled = true;
        particlesEnabled = true;
        reflectionsEnabled = true;
        vsyncEnabled = true;
        antialiasEnabled = true;
        fogEnabled = true;
        bloomEnabled = true;
    }
}
