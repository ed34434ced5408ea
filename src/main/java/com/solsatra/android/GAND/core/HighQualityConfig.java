/*
 * Writes one fixed set of values into shared static settings. applyRenderFlags() sets renderer
 * switches on RenderConfig, and update() overwrites inherited GameConfig fields. The two calls
 * touch different classes and don't depend on each other, so a caller that needs both must call
 * both. Fields not assigned here keep whatever an earlier profile or default left, so switching
 * profiles replaces only the fields this profile names.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.gllib.render.RenderConfig;

public final class HighQualityConfig extends GameConfig {
    public static void applyRenderFlags() {
        RenderConfig.useTextureFiltering = true;
        RenderConfig.useDithering = true;
        // 2097152 is 2 × 1024 × 1024, which is twice the mid profile's budget and eight times the
        // low profile's.
        RenderConfig.textureMemoryBudget = 2097152;
        RenderConfig.frameTimeoutMs = 2000;
    }

    public static void update() {
        designWidth = 800;
        designHeight = 480;
        // The screen size (888 × 600) differs from the design size (800 × 480) set just above.
        screenWidth = 888;
        screenHeight = 600;
        idleTimeoutMs = 3750;
        scaleFactor = 0.625f;
        offsetX = -50;
        offsetY = 187;
        textureWidth = 1024;
        textureHeight = 512;
        maxUnits = 65;
        goldCap = 500;
        levelCount = 8;
        pauseDelayMs = 500;
        maxPopulation = 75;
        workerCount = 32;
        buildQueueLimit = 312;
        unitCapacity = 125;
        iconSize = 21;
        panelHeight = 136;
        hudHeight = 187;
        cityMapWidth = 375;
        cityMapHeight = 562;
        tutorialEnabled = true;
        animationsEnabled = false;
        shadowsEnabled = true;
        leftHanded = false;
        particlesEnabled = true;
        reflectionsEnabled = false;
        vsyncEnabled = true;
        antialiasEnabled = false;
        fogEnabled = true;
        bloomEnabled = true;
        cloudsEnabled = true;
        waterEnabled = true;
        shadowMapSize = 300;
        cameraPitch = -15.0f;
        cameraYaw = 5.0f;
        cameraInvert = true;
        trailEffects = false;
        musicLoop = true;
        autoSave = true;
        showMinimap = true;
        textureScaleX = 1.6f;
        textureScaleY = 1.6f;
        zoomMinFactor = 1.6f;
        dampingCoefficient = 0.45f;
        minimapSize = 75;
        lodBias = 0.9f;
        uiScale = 0.9f;
        fontSize = 35;
        fontBold = true;
        sfxActive = true;
        // This GameConfig textureBudget is separate from RenderConfig.textureMemoryBudget set in
        // applyRenderFlags(), which is twice as large in this profile.
        textureBudget = 1048576;
        networkEnabled = true;
        // The swipe distance range is 70 to 300 here, against 35 to 170 in the mid profile.
        swipeMinDistance = 70;
        swipeMaxDistance = 300;
        debugLevel = 20;
        tapToSkip = true;
        swipeSensitivity = 0.55f;
        flingDamping = 0.5f;
        dragSensitivity = 0.6f;
        edgeScrollSpeed = 1.0f;
        pinchSensitivity = 0.9f;
        wheelSensitivity = 0.8f;
        inertiaFactor = 0.6f;
        bounceFactor = 0.5f;
        zoomSpeed = 0.45f;
        panSpeed = 0.45f;
        zoomMaxFactor = 1.35f;
        edgeSpeed = 0.6f;
        edgeMargin = 0.75f;
        preloadAssets = true;
        frameCap = 20;
        accelSensitivity = 2.0f;
        voiceVolume = 0.6f;
    }
}
