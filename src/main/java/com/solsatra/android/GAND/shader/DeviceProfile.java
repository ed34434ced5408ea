/*
 * Picks a rendering quality tier (0 Low to 3 High) for the running device and writes it into many
 * static feature switches and limits. initProfile must run before those fields are read. It
 * matches the device model against per-tier name patterns, falls back on small screens with an
 * unknown model to the rounded mean of GPU, CPU and heap scores, and checks the model against a
 * low-memory list. It then sets the fields for the chosen tier. The helpers return indices 0 to 3,
 * with -1 from the model lookup, and the index doubles as the tier that getProfileName later
 * names.
 */
package com.solsatra.android.GAND.shader;

import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;

public final class DeviceProfile {
    private static String profileName;

    // Boolean flags for different rendering features
    public static boolean softParticlesEnabled = true;
    public static boolean dynamicLightsEnabled = true;
    public static boolean grassEnabled = true;
    public static boolean bloomEnabled = true;
    public static boolean fogEnabled = true;
    public static boolean motionBlurEnabled = false;
    public static boolean depthOfFieldEnabled = false;
    public static boolean specularEnabled = true;
    public static boolean normalMapsEnabled = true;
    public static boolean lightingEnabled = true;
    public static boolean cubemapEnabled = true;
    public static boolean antialiasEnabled = false;
    public static boolean skinShadingEnabled = true;
    public static boolean lensFlareEnabled = false;
    public static boolean vignetteEnabled = true;
    public static boolean sharpenEnabled = false;
    public static boolean antialiasEnabled2 = false;
    public static boolean shadowsEnabled = true;
    public static boolean hdrEnabled = false;
    public static boolean highQualityLightingEnabled = false;
    public static boolean forwardLightingEnabled = false;
    public static boolean normalSmoothingEnabled = false;
    public static boolean shadowFilteringEnabled = false;
    public static boolean ambientBoostEnabled = false;
    public static boolean detailTexturesEnabled = false;
    public static boolean decalsEnabled = false;
    public static boolean heatHazeEnabled = false;
    public static boolean godRaysEnabled = false;
    public static boolean colorGradingEnabled = false;
    public static boolean rimLightEnabled = false;
    public static boolean environmentMapEnabled = false;
    public static boolean wetSurfacesEnabled = false;
    public static boolean foliageSwayEnabled = false;
    public static boolean distortionEnabled = false;
    public static boolean reflectionsEnabled = false;
    public static boolean ssaoEnabled = false;
    public static boolean waterReflectionEnabled = false;

    /**
     * Every initProfile branch resets fieldOfView to defaultFieldOfView and sets the four limits
     * to 1, 3, 4 or 5 by tier, so these initial values only hold before it runs.
     */
    public static float fieldOfView = 20.0f;
    private static float defaultFieldOfView = 20.0f;
    public static float defaultScale = 0.4f;
    public static int decorLimit = 2;
    public static int flockLimit = 2;
    public static int pieceLimit = 2;
    public static int walkerLimit = 2;
    public static int antialiasLevel = 0;

    /**
     * Row index is the GPU score; each entry is a regular expression that must match the whole
     * renderer name.
     */
    private static String[][] gpuModelPatterns = {
            {"Adreno(.*)200", "Adreno(.*)203", "VideoCore(.*)IV(.*)"},
            {"Adreno(.*)205"},
            {"Mali-400 MP", "PowerVR(.*)SGX(.*)530"},
            {"Mali-4000 MP", "PowerVR(.*)SGX(.*)531", "PowerVR(.*)SGX(.*)531T", "PowerVR(.*)SGX(.*)540"}
    };
    /**
     * Index is the score: a speed gets the smallest index whose entry it does not exceed.
     */
    private static int[] cpuScoreThresholds = {600, 800, 1000, 1300};
    private static int[] heapScoreThresholds = {32, 64, 128, 256};
    /**
     * Row index is the tier returned by getDeviceScoreByModel; rows are searched from 0 and the
     * first match wins.
     */
    private static String[][] devicePerformancePatterns = {
            {"GT-S5360", "GT-S5300", "GT-S5300B", "GT-S5300L", "GT-S5301", "GT-S5301B", "GT-S5301L", "GT-S5302",
                    "GT-S5360B", "GT-S5367", "GT-S6102", "GT-S5570", "GT-S5570B", "GT-S5570L", "GT-S5570i", "P500", "S5830",
                    "GT-S5830i", "GT-S5839i", "GT-S5830B", "GT-S5830C", "GT-S5830M", "GT-S5830L", "GT-S5830D",
                    "HTC Wildfire S A510e", "SCH-I110", "XT320", "XT390", "XT359", "R730", "M866", "Y210", "ST23",
                    "SCH-R680", "991", "GT-S6500L", "XT530", "XT539", "S7560M", "U8815", "GT-I9000", "HTC Vision", "A2107A",
                    "X10i", "PG06100", "DROID2", "LG-P990", "HTC HERO S", "SM-T210", "GT-P7500", "LG-E450", "GT-P3100",
                    "AZ210", "TRANSFORMER PRIME TF201", "R800i", "GT-P5110", "ST25I", "LT26I", "LT22I"},
            {"C1505"},
            {"G130HN", "XT914", "4007A", "4007", "4007D", "4007E", "4007O", "4007X", "4016A", "4015A"},
            {"4018D"}
    };
    /**
     * Matched by plain substring, unlike the tier patterns; the loop in initProfile walks exactly
     * its 27 entries, so entries beyond the 27th would not be checked.
     */
    private static String[] lowMemoryDevices = {
            "HTC Wildfire S A510e", "GT-S5839i", "GT-S5830i", "XT320", "XT390", "XT359", "R730", "M866", "Y210", "P500",
            "ST23", "XT539", "X10i", "PG06100", "HTC HERO S", "DROID2", "LG-E450", "GT-P3100", "AZ210",
            "TRANSFORMER PRIME TF201", "GT-P7500", "A2107A", "R800i", "GT-P5110", "ST25I", "LT26I", "LT22I"
    };
    private static String[] unusedList = new String[0];
    /**
     * Indexed by tier score; index 3 is also the name used before any branch runs and for a score
     * of -1.
     */
    private static String[] profileNames = {"Low", "Medium", "Intermediary", "High"};
    /**
     * Only ever set to true in the shown code, so a repeated initProfile keeps an earlier true.
     */
    public static boolean isLowMemory = false;
    private static boolean skipLowMemoryCheck = false;

    /**
     * Each pattern is wrapped as .*pattern\b.*, so it must be followed by a word boundary:
     * GT-S5830 matches the S5830 entry, but GT-S5830i does not, because i continues the word, so
     * it needs its own entry. Returns -1 when no row matches.
     */
    private static int getDeviceScoreByModel(String deviceModel) {
        for (int tier = 0; tier < 4; tier++) {
            for (int pattern = 0; pattern < devicePerformancePatterns[tier].length; pattern++) {
                if (deviceModel.matches(".*" + devicePerformancePatterns[tier][pattern] + "\\b.*")) {
                    GLLib.debugLog("[GO] GetPerformanceScore: " + deviceModel + " -> " + tier);
                    return tier;
                }
            }
        }

        GLLib.debugLog("[GO] GetPerformanceScore: " + deviceModel + " -> not found -> -1");
        return -1;
    }

    public static void initProfile() {
        // High is the starting name, kept when the model is null or the score reaches the default
        // branch.
        profileName = profileNames[3];
        String deviceModel = GLLib.getProperty("microedition.device");
        GLLib.debugLog("[GO] Init: " + deviceModel);

        // Multi-pointer input starts off and is turned on only for models containing one of the
        // two substrings below.
        PointerInput.multiPointerEnabled = false;

        if (deviceModel != null &&
                ((deviceModel.indexOf("4015A") >= 0) || (deviceModel.indexOf("4016D") >= 0))) {
            GLLib.debugLog("[TouchDebug]: Yaris 3.5 " + deviceModel);
            PointerInput.multiPointerEnabled = true;
        }

        // A null model keeps score 3 and skips both the model lookup and the low-memory list.
        int score = 3;
        if (deviceModel != null) {
            score = getDeviceScoreByModel(deviceModel);

            // Unknown model on a small screen: estimate from GPU, CPU and heap
            if (GLLib.getScreenWidth() <= 480 && score < 0) {
                int gpuScore = getGpuScore();
                int cpuScore = getCpuScore();
                int heapScore = getHeapScore();
                // The three scores are averaged and rounded: GPU 0, CPU 2 and heap 3 give 5/3 =
                // 1.67, which rounds to 2, the Intermediary tier. An unknown model on a wider
                // screen keeps -1 and falls to the default High branch.
                int avgScore = Math.round((gpuScore + cpuScore + heapScore) / 3.0f);
                GLLib.debugLog("[GO] GetPerformanceScore: " + gpuScore + ", " + cpuScore + ", " + heapScore + " -> " + avgScore);
                score = Math.round(avgScore);
                GLLib.debugLog("[GO] Init score: " + score);
            }

            if (!skipLowMemoryCheck) {
                // Stops at the first listed substring found in the model.
                for (int i = 0; i < 27; i++) {
                    if (deviceModel.indexOf(lowMemoryDevices[i]) >= 0) {
                        isLowMemory = true;
                        GLLib.debugLog("[GO] Found in low memory list");
                        break;
                    }
                }
            }
        }

        if (isLowMemory) {
            GLLib.debugLog(" SetMemory() --------------->isLowMemory");
            // The low-memory result is passed on only through this GameConfig switch; the tier
            // chosen below does not depend on it.
            GameConfig.reflectionsEnabled = true;
        }

        int profileScore = score;
        // Every case returns, so nothing after the switch runs; scores 3 and -1 both land on
        // default.
        switch (profileScore) {
            // Only the Low branch also sets GameConfig.maxTimeoutMs and vsyncEnabled; the other
            // branches leave them unchanged. From Low to High the four object limits rise 1, 3, 4,
            // 5, antialiasLevel rises 0, 3, 6, 10, and flickerPeriod falls 16, 14, 12, 10.
            case 0:
                GLLib.debugLog("[GO] SetLowProfile");
                profileName = profileNames[0];
                // Low turns lightingEnabled off but switches on most of the optional effects set
                // here; Medium keeps a subset of them.
                lightingEnabled = false;
                highQualityLightingEnabled = true;
                forwardLightingEnabled = false;
                normalSmoothingEnabled = true;
                detailTexturesEnabled = true;
                decalsEnabled = true;
                heatHazeEnabled = true;
                godRaysEnabled = false;
                colorGradingEnabled = true;
                rimLightEnabled = true;
                environmentMapEnabled = true;
                foliageSwayEnabled = true;
                wetSurfacesEnabled = true;
                distortionEnabled = true;
                reflectionsEnabled = true;
                waterReflectionEnabled = true;
                ssaoEnabled = true;
                fieldOfView = defaultFieldOfView;
                decorLimit = 1;
                flockLimit = 1;
                pieceLimit = 1;
                walkerLimit = 1;
                antialiasLevel = 0;
                GameWorld.flickerPeriod = 16;
                GameConfig.maxTimeoutMs = 8500;
                GameConfig.vsyncEnabled = true;
                // Zoom limits and defaultScale are copied from per-profile GameConfig values.
                CameraController.zoomMin = GameConfig.dragSensitivity;
                CameraController.zoomMax = GameConfig.edgeScrollSpeed;
                defaultScale = GameConfig.inertiaFactor;
                return;

            case 1:
                GLLib.debugLog("[GO] SetMediumProfile");
                profileName = profileNames[1];
                lightingEnabled = true;
                highQualityLightingEnabled = true;
                forwardLightingEnabled = false;
                normalSmoothingEnabled = true;
                detailTexturesEnabled = true;
                decalsEnabled = true;
                heatHazeEnabled = false;
                godRaysEnabled = false;
                colorGradingEnabled = false;
                rimLightEnabled = true;
                environmentMapEnabled = false;
                foliageSwayEnabled = true;
                wetSurfacesEnabled = true;
                distortionEnabled = true;
                reflectionsEnabled = true;
                waterReflectionEnabled = true;
                ssaoEnabled = true;
                decorLimit = 3;
                flockLimit = 3;
                pieceLimit = 3;
                walkerLimit = 3;
                antialiasLevel = 3;
                fieldOfView = defaultFieldOfView;
                GameWorld.flickerPeriod = 14;
                CameraController.zoomMin = GameConfig.swipeSensitivity;
                CameraController.zoomMax = GameConfig.pinchSensitivity;
                defaultScale = GameConfig.bounceFactor;
                return;

            case 2:
                GLLib.debugLog("[GO] SetIntermediaryProfile");
                profileName = profileNames[2];
                // Intermediary and High set identical switches, all of these effects off; they
                // differ only in the limits, antialiasLevel, flickerPeriod and the GameConfig
                // values copied into zoom and scale.
                lightingEnabled = true;
                highQualityLightingEnabled = false;
                forwardLightingEnabled = false;
                normalSmoothingEnabled = false;
                detailTexturesEnabled = false;
                decalsEnabled = false;
                heatHazeEnabled = false;
                godRaysEnabled = false;
                colorGradingEnabled = false;
                rimLightEnabled = false;
                environmentMapEnabled = false;
                foliageSwayEnabled = false;
                wetSurfacesEnabled = false;
                distortionEnabled = false;
                reflectionsEnabled = false;
                waterReflectionEnabled = false;
                ssaoEnabled = false;
                fieldOfView = defaultFieldOfView;
                decorLimit = 4;
                flockLimit = 4;
                pieceLimit = 4;
                walkerLimit = 4;
                antialiasLevel = 6;
                GameWorld.flickerPeriod = 12;
                CameraController.zoomMin = GameConfig.flingDamping;
                CameraController.zoomMax = GameConfig.wheelSensitivity;
                defaultScale = GameConfig.zoomSpeed;
                return;

            default:
                GLLib.debugLog("[GO] SetDefault (High)");
                profileName = profileNames[3];
                lightingEnabled = true;
                highQualityLightingEnabled = false;
                forwardLightingEnabled = false;
                normalSmoothingEnabled = false;
                detailTexturesEnabled = false;
                decalsEnabled = false;
                heatHazeEnabled = false;
                godRaysEnabled = false;
                colorGradingEnabled = false;
                rimLightEnabled = false;
                environmentMapEnabled = false;
                foliageSwayEnabled = false;
                wetSurfacesEnabled = false;
                distortionEnabled = false;
                reflectionsEnabled = false;
                waterReflectionEnabled = false;
                ssaoEnabled = false;
                fieldOfView = defaultFieldOfView;
                decorLimit = 5;
                flockLimit = 5;
                pieceLimit = 5;
                walkerLimit = 5;
                antialiasLevel = 10;
                GameWorld.flickerPeriod = 10;
                CameraController.zoomMin = GameConfig.hudAlpha;
                CameraController.zoomMax = GameConfig.panelAlpha;
                defaultScale = GameConfig.panSpeed;
                return;
        }
    }

    /**
     * String.matches must cover the whole renderer string, hence the (.*) parts inside the
     * patterns. An unmatched renderer scores 3, the highest tier.
     */
    private static int getGpuScore() {
        String rendererString = GLLib.getGpuRenderer();

        for (int tier = 0; tier < 4; tier++) {
            for (int pattern = 0; pattern < gpuModelPatterns[tier].length; pattern++) {
                if (rendererString.matches(gpuModelPatterns[tier][pattern])) {
                    GLLib.debugLog("[GO] GetGPUScore: " + rendererString + " -> " + tier);
                    return tier;
                }
            }
        }

        GLLib.debugLog("[GO] GetGPUScore: " + rendererString + " -> not found -> 3");
        return 3;
    }

    private static int getCpuScore() {
        // The speed is made positive, and values under 100 are taken as a unit 1000 times larger:
        // 0.7 becomes 700, which scores 1.
        float cpuSpeed = GLLib.getCpuSpeed();
        cpuSpeed = Math.abs(cpuSpeed);
        if (cpuSpeed < 100.0f) {
            cpuSpeed *= 1000.0f;
        }

        int score = 3;
        // The loop ends on the smallest index whose limit is at least the speed: 900 gives 2 and
        // 1200 gives 3. Speeds above 1300 keep 3, the same as speeds from 1001 to 1300.
        for (int i = 3; i >= 0; i--) {
            if (cpuSpeed <= cpuScoreThresholds[i]) {
                score = i;
            }
        }

        GLLib.debugLog("[GO] GetCPUScore: " + cpuSpeed + " -> " + score);
        return score;
    }

    private static int getHeapScore() {
        // Heap is measured in decimal megabytes. A 64 MiB heap (67108864 bytes) gives 67, which
        // scores 2; anything above 256 keeps 3.
        long maxHeapMB = Runtime.getRuntime().maxMemory() / 1000000L;

        // Same scan as getCpuScore: the smallest index whose limit is not exceeded wins.
        int score = 3;
        for (int i = 3; i >= 0; i--) {
            if (maxHeapMB <= heapScoreThresholds[i]) {
                score = i;
            }
        }

        GLLib.debugLog("[GO] GetHeapScore: " + maxHeapMB + " -> " + score);
        return score;
    }

    /**
     * Returns null until initProfile has run.
     */
    public static String getProfileName() {
        return profileName;
    }
}
