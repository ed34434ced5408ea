/*
 * Applies the mid profile. applyRenderFlags() writes renderer switches to RenderConfig with a
 * 1048576-byte texture budget. update() assigns far more GameConfig fields than either other
 * profile and sets both the design and screen size to 480 × 320. Many fields, such as qualityLevel
 * and showFps, are assigned only here. After a switch to another profile, those fields keep the
 * values written here, because the other profiles never overwrite them.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.gllib.render.RenderConfig;

public final class MidQualityConfig extends GameConfig {
    public static void applyRenderFlags() {
        RenderConfig.useTextureFiltering = true;
        RenderConfig.maxSpritesPerBatch = 60;
        RenderConfig.useFrameCapture = false;
        RenderConfig.frameTimeoutMs = 750;
        RenderConfig.useDithering = true;
        // Allows 10 LOD levels and 5 retries, against 3 and 3 in the low profile. The high profile
        // sets neither.
        RenderConfig.maxLodLevels = 10;
        RenderConfig.maxRetries = 5;
        RenderConfig.textureMemoryBudget = 1048576;
    }

    public static void update() {
        designWidth = 480;
        designHeight = 320;
        // Screen size equals design size here, whereas the high profile pairs an 888 × 600 screen
        // with an 800 × 480 design.
        screenWidth = 480;
        screenHeight = 320;
        maxTimeoutMs = 8500;
        idleTimeoutMs = 3000;
        scaleFactor = 0.4f;
        offsetX = -40;
        offsetY = 150;
        textureWidth = 512;
        textureHeight = 512;
        thumbSize = 103;
        maxUnits = 47;
        hudAlpha = 0.4f;
        panelAlpha = 0.8f;
        dragSensitivity = 0.6f;
        swipeSensitivity = 0.55f;
        flingDamping = 0.5f;
        edgeScrollSpeed = 1.0f;
        pinchSensitivity = 0.9f;
        wheelSensitivity = 0.8f;
        inertiaFactor = 0.6f;
        // The bounce, zoom and pan factors are 0.6 here, against 0.5, 0.45 and 0.45 in the high
        // profile.
        bounceFactor = 0.6f;
        zoomSpeed = 0.6f;
        panSpeed = 0.6f;
        maxZoom = 20.0f;
        tileWidth = 48;
        tileHeight = 150;
        goldCap = 250;
        levelCount = 5;
        pauseDelayMs = 500;
        maxPopulation = 75;
        workerCount = 25;
        buildQueueLimit = 250;
        unitCapacity = 100;
        iconSize = 17;
        panelHeight = 108;
        hudHeight = 150;
        cityMapWidth = 300;
        cityMapHeight = 900;
        tutorialEnabled = true;
        animationsEnabled = true;
        shadowsEnabled = true;
        particlesEnabled = true;
        reflectionsEnabled = false;
        vsyncEnabled = true;
        antialiasEnabled = true;
        fogEnabled = true;
        bloomEnabled = false;
        cloudsEnabled = true;
        waterEnabled = true;
        showFps = true;
        qualityLevel = 7;
        shadowMapSize = 400;
        shadowSamples = 2;
        lodBias = 1.5f;
        hdrEnabled = true;
        occlusionCulling = true;
        lodNearDistance = 70;
        lodFarDistance = 90;
        lodMaxDistance = 150;
        cullAngle = 45;
        cullDistance = 60;
        // These two fields are set explicitly to 0. Neither the high nor the low profile assigns
        // them, so whatever is stored here persists after a switch.
        instanceCount = 0;
        drawCallLimit = 0;
        bufferCount = 133;
        textureScaleX = 2.5f;
        textureScaleY = 2.5f;
        dynamicLighting = true;
        specularEnabled = true;
        msaaSamples = 5;
        decalsEnabled = true;
        mipmapsEnabled = true;
        anisotropicEnabled = true;
        smoothingRadius = 140;
        cameraInvert = false;
        notificationDuration = 8;
        trailEffects = false;
        zoomMinFactor = 2.0f;
        zoomMaxFactor = 1.5f;
        rotateFactor = 2.0f;
        tiltFactor = 1.8f;
        snapToGrid = true;
        autoSave = true;
        minimapSize = 75;
        fontSize = 2;
        sfxActive = true;
        preloadAssets = true;
        gyroSensitivity = 0.0025f;
        edgeMargin = 1.0f;
        edgeOffset = 0.0f;
        edgeSpeed = 0.75f;
        // The swipe distance range is 35 to 170, roughly half of the high profile's 70 to 300.
        swipeMinDistance = 35;
        swipeMaxDistance = 170;
        retryCount = 20;
        spareSlotA = 40;
        spareSlotB = 95;
        spareSlotC = 10;
        tapToSkip = true;
        backgroundPause = true;
        dampingCoefficient = 0.6f;
        networkEnabled = true;
        frameCap = 10;
        accelSensitivity = 2.8f;
        soundEffectsLoop = true;
        musicLoop = true;
        debugLogging = true;
        sfxVolume = 1.25f;
        retryDelayMs = 3;
        voiceVolume = 0.6f;
        // saveVersion, lastSavedSlot and targetFps are assigned by no other profile, so they
        // survive a later switch to the high or low profile.
        saveVersion = 100;
        lastSavedSlot = 0;
        targetFps = 100;
        musicVolume = 0.7f;
    }
}
