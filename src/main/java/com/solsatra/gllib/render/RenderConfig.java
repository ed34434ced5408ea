/*
 * Global mutable settings held in public static fields, read directly and without synchronization.
 * In the code here, MathUtil reads fixedPointBits and tableShiftBits, and GLRenderer reads
 * useColorClear and useFrameCapture on every frame.
 */
package com.solsatra.gllib.render;

public final class RenderConfig
{
    public static int screenWidth = 1280;
    public static int screenHeight = 720;

    public static boolean useFogEffect = false;
    public static boolean useDepthTest = true;
    public static boolean useBlending = true;
    public static boolean useStencilTest = false;
    public static boolean useTextureFiltering = true;

    public static boolean useMipmaps = true;
    public static boolean useVsync = false;
    public static boolean useCulling = true;
    public static boolean useWireframe = false;
    public static boolean useDebugOverlay = false;
    public static int maxSpritesPerBatch = 40;
    public static boolean useAntialiasing = true;
    public static boolean useLighting = true;
    /**
     * When set, drawScene paints the FPS debug display before each flush.
     */
    public static boolean useFrameCapture = false;
    /**
     * 12000 ms is 12 seconds.
     */
    public static int frameTimeoutMs = 12000;
    public static boolean useShadows = false;
    public static boolean useBatching = true;
    public static boolean useCompressedTextures = false;
    public static boolean useVertexBuffers = true;
    /**
     * When false, GLRenderer skips glClear, but it still resets BatchRenderer's draw count every
     * frame.
     */
    public static boolean useColorClear = true;

    public static boolean useLogging = false;
    public static boolean useProfiler = false;
    public static boolean useSoftwareFallback = false;
    public static int textureUnitCount = 1;
    public static boolean useDithering = true;
    public static boolean usePremultipliedAlpha = true;
    public static boolean useFrameSkip = false;
    public static int maxTextureUploads = 20;

    public static int keySoftLeft = -6;
    public static int keySoftRight = -7;
    public static int keyFire = -5;
    public static int keyUp = -1;
    public static int keyDown = -2;
    public static int keyLeft = -3;
    public static int keyRight = -4;
    public static int keyMenu = -8;
    public static boolean useLegacyPath = false;

    /**
     * MathUtil reads this once when the class loads, which gives unitScale = 256 at 8 bits.
     * fixedDivide and bezierFixedPoint read it on every call, so changing it after load leaves
     * setCubicBezierFixed mixing two scales. The shift 29 - fixedPointBits in MathUtil is
     * non-negative only for values up to 29.
     */
    public static int fixedPointBits = 8;
    /**
     * MathUtil derives tableScale from this once when the class loads: 1 << 8 = 256.
     */
    public static int tableShiftBits = 8;
    public static boolean useHighPrecision = true;
    public static int maxLayers = 32;
    public static int bufferAlignBits = 11;
    public static boolean useClipping = true;
    public static boolean useSorting = true;
    public static int maxLodLevels = 15;
    public static int maxRetries = 10;
    public static boolean useAutoReload = true;
    public static boolean useAsyncLoad = true;
    public static boolean useTextureCompression = false;
    public static int textureCacheSize = 256;
    public static boolean useSrgb = false;
    public static boolean useMultisample = false;
    public static boolean useDoubleBuffer = true;
    public static boolean useTransparencySort = false;
    public static int mipmapLevels = 8;
    public static boolean useInstancing = false;
    public static boolean useOcclusionCulling = false;
    public static boolean useScissor = true;
    public static int shadowSampleCount = 25;
    public static boolean useReflections = false;
    public static int filterKernelSize = 16;
    /**
     * 4194304 equals 4 · 1024 · 1024.
     */
    public static int textureMemoryBudget = 4194304;
    public static boolean useMemoryPooling = true;
    public static int vertexCacheSize = 16;
    public static boolean useGpuSkinning = false;
    public static boolean useDepthWrite = true;
    public static boolean useColorWrite = true;
    public static boolean useFlipY = false;
    public static boolean useNormalMaps = false;
    public static boolean useParticles = false;
    public static boolean useTrails = false;
    public static boolean useHud = false;
    public static boolean useSplitScreen = false;
    public static boolean useVideoOverlay = false;
    public static boolean useScreenshot = false;
    public static int loadTimeoutMs = 3000;
    public static boolean useCrashReport = false;
    public static boolean useNetworkSync = false;
    public static int sessionTimeoutMs = 30000;
    public static boolean useAdsOverlay = false;
    public static boolean useBetaFeatures = false;
    public static int reconnectAttempts = 2;
    public static int maxDownloadThreads = 2;
    public static int cacheTtlMs = 10000;
    public static boolean useAutoSave = true;
    public static boolean useAutoPause = true;
    public static int maxPendingJobs = 20;
    public static boolean useSecureStorage = false;
    public static boolean useSoundCache = false;
    public static boolean useCloudSave = false;
    public static int tickIntervalMs = 500;
    public static int maxConnections = 5;
    /**
     * 65280 is 0xFF00, so ANDing a value with it keeps bits 8 through 15.
     */
    public static int colorMask = 65280;
    public static int defaultRenderMode = 0;
    public static boolean useFrameLimiter = false;
    public static boolean useIdleSleep = false;
    public static boolean useBackgroundLoad = false;
    public static boolean useTouchInput = false;
    public static int inputBufferSize = 16;
    public static boolean useGyro = false;
    public static boolean useAccelerometer = true;
    public static boolean useVibration = false;
    public static boolean useHapticFeedback = false;
    public static boolean useKeyRepeat = false;
    public static boolean useSoundEffects = true;
    public static boolean useMusic = true;
    public static boolean useVoice = true;
    public static boolean useNotifications = true;
    public static boolean useLocalization = true;
    public static boolean useDemoMode = false;
    public static boolean useTutorial = false;
}
