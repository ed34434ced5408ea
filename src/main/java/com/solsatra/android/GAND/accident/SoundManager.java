/*
 * Drives the game's audio through the static SoundEngine: it plays and pans effects, sets music
 * and effect volume, and mixes ambience from what the camera currently shows. update() samples
 * five screen points with resolveSoundSet into mixBuffer and adds the nearby DistanceRange
 * emitters. It then passes the mix to applySoundLevels, which sets the ambience channels. Two
 * flags throttle this work: dirty is cleared after each non-urgent mix and set back by the 500 ms
 * timer's onExpired, while needsRefresh is set when the camera view changes, so a recompute needs
 * both. Volume, mute and vibration settings persist under record keys 22132 to 22135.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.resources.ResourcePaths;
import com.solsatra.android.GAND.shader.Accumulator4;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DistanceRange;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.sound.SoundEngine;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;

import java.util.ArrayList;

public final class SoundManager implements TimerCallback {
    public static float musicVolume = 1.0F;
    public static float sfxVolume = 1.0F;
    /**
     * Indexed by sound id, 0 to 108. While sound 47 is playing, playSound plays only the ids
     * marked true here.
     */
    private static boolean[] enabledSounds;
    private static boolean muted = false;
    private static int screenHeight;
    private static int screenWidth;
    private static boolean dirty = true;
    /**
     * Holds four ambience levels. Slots 2, 3, 1 and 0 feed channels 1, 43, 44 and 45 in
     * applySoundLevels.
     */
    private static Accumulator4 mixBuffer;
    private static ArrayList<DistanceRange> emitters;
    /**
     * A SoundManager instance used only as the timer callback, created lazily on the first
     * non-urgent mix.
     */
    private static SoundManager refreshTimer;
    private static boolean vibrationEnabled = true;
    private static boolean needsRefresh = false;
    private static boolean ducked = false;
    private static boolean suspended;
    public static boolean pendingStop;

    /**
     * Clamps volume to 0..1 before use. For example, 1.4 becomes 1.0 and sets channel 48 to 100
     * percent.
     */
    public static void setSfxVolume(float volume) {
        sfxVolume = volume;
        if (sfxVolume > 1.0F) {
            sfxVolume = 1.0F;
        }
        if (sfxVolume < 0.0F) {
            sfxVolume = 0.0F;
        }

        SoundEngine.setVolumeFading(48, -1, (int) (sfxVolume * 100.0F), 0);
        AccidentManager accident = AccidentManager.getInstance();
        // While the current accident has an effect sound, channel 82 is started if it is silent
        // and then set to the new level.
        if (accident.hasAccident() && accident.currentAccident.hasEffectSound()) {
            if (!SoundEngine.isPlaying(82)) {
                applyChannelVolume(82);
            }
            SoundEngine.setVolume(82, (int) (sfxVolume * 100.0F));
        }
    }

    /**
     * Clamps volume to 0..1, restarts the current accident's music centred on screen if it is not
     * playing, then reapplies the ambience levels at once without fading.
     */
    public static void setMusicVolume(float volume) {
        musicVolume = volume;
        if (musicVolume > 1.0F) {
            musicVolume = 1.0F;
        } else if (musicVolume < 0.0F) {
            musicVolume = 0.0F;
        }

        AccidentManager accident = AccidentManager.getInstance();
        if (accident.hasAccident()) {
            int musicId = accident.currentAccident.getMusicId();
            if (musicId != -1) {
                if (!SoundEngine.isPlaying(musicId)) {
                    playSound(musicId, GLLib.getScreenWidth() >> 1);
                }
                applyMusicVolume(musicId);
            }
        }

        applySoundLevels(true);
    }

    public static void addEmitter(DistanceRange range) {
        emitters.add(range);
    }

    public static void setChannelVolume(int thisChannel,int fade) {
        SoundEngine.stop(thisChannel, -1, fade);
    }

    /**
     * The result is often the shared GeomUtil.shapeBuffer, which is cleared on every call, so the
     * caller must use it before the next call; update() adds it to mixBuffer straight away.
     */
    private static Accumulator4 resolveSoundSet(int worldX, int worldY) {
        GeomUtil.shapeBuffer.clear();
        BoardTile tileSound = GameWorld.findTileAt(worldX, worldY);
        Accumulator4 soundProps;

        // An empty tile gives a zero set, except that slot 1 becomes 100 when the camera reports a
        // negative obstacle height at GameWorld.pixelX and pixelY.
        if (tileSound.isEmpty()) {
            if (GameWorld.getCamera().obstacleHeightAt(GameWorld.pixelX, GameWorld.pixelY) < 0.0F) {
                GeomUtil.shapeBuffer.values[1] = 100;
            }
            soundProps = GeomUtil.shapeBuffer;
        } else {
            BoardScreen ourObject = tileSound.owner;
            // A tile with an owner gives the owner's renderParams; a tile without one gives the
            // cleared shared buffer.
            soundProps = ourObject == null ? GeomUtil.shapeBuffer : ourObject.renderParams;
        }

        return soundProps;
    }

    public static void setMuted(boolean mute) {
        GLLib.log("Mute change to " + mute);
        muted = mute;
        if (muted) {
            SoundEngine.setSoundEnabled(false);
        } else {
            SoundEngine.setSoundEnabled(true);
            dirty = true;
            // Unmuting sets both refresh flags and calls update, so the ambience mix is rebuilt at
            // once instead of waiting for the timer.
            needsRefresh = true;
            update();
        }
    }

    public static final void setSuspended(boolean suspend) {
        suspended = !suspend;
        dirty = true;
        needsRefresh = true;
        update();
    }

    /**
     * Returns -1 when muted, or when sound 47 is playing and this sound is not enabled. Otherwise
     * it plays the sound at 100 percent of music volume, or 50 percent while ducked (except sounds
     * 48 and 79), panned by toPercent(region).
     */
    public static final int playSound(int soundFile, int region) {
        return !muted && (enabledSounds[soundFile] || !SoundEngine.isPlaying(47))  ? (ducked && soundFile != 48 && soundFile != 79 ? SoundEngine.playWithPan(soundFile, (int) (50.0F * musicVolume), 0, toPercent(region)) : SoundEngine.playWithPan(soundFile, (int) (100.0F * musicVolume), 0, toPercent(region))) : -1;
    }

    public static void init() {
        SoundEngine.setListener(new SoundDataListener());
        int[] allSounds = new int[109];

        for (int i = 0; i < 109; i++) {
            allSounds[i] = i;
        }

        SoundEngine.init("/SOUNDDATA", "/SOUNDS", allSounds, ResourcePaths.gamePackNames);
        (enabledSounds = new boolean[109])[1] = true;
        enabledSounds[90] = true;
        enabledSounds[43] = true;
        enabledSounds[45] = true;
        enabledSounds[44] = true;
        enabledSounds[49] = true;
        enabledSounds[2] = true;
        enabledSounds[3] = true;
        enabledSounds[4] = true;
        enabledSounds[5] = true;
    }

    public static void setDucked(boolean isDucked) {
        // Rescales every channel that is currently audible, halving when ducking and doubling when
        // not. Integer truncation means 45 becomes 22 and then 44.
        float volumeMultiplier = isDucked ? 0.5F : 2.0F;
        ducked = isDucked;

        for (int i = 0; i < 109; i++) {
            int currentVolume = SoundEngine.getVolume(i);
            if (currentVolume > 0) {
                SoundEngine.setVolume(i, (int) (currentVolume * volumeMultiplier));
            }
        }
    }

    private static void applySoundLevels(boolean urgent) {
        CameraController camera = CityManager.getInstance().cityView;
        float zoomLevel = camera.getScale();
        // Scales with zoom and music volume. For example, zoom 0.8 and music 1.0 give 1.0, so a
        // mix value of 60 sets volume 60.
        float baseVol = (0.2F + zoomLevel) * musicVolume;
        int fadeTime = urgent ? 0 : 500;

        if (!RenderLayers.isOverlayEnabled()) {
            setFadedVolume(1, (int) (mixBuffer.values[2] * baseVol), fadeTime);
            setFadedVolume(43, (int) (mixBuffer.values[3] * baseVol), fadeTime);
            setFadedVolume(44, (int) (mixBuffer.values[1] * baseVol), fadeTime);
            setFadedVolume(45, (int) (baseVol * mixBuffer.values[0]), fadeTime);
        }

        int crowdLevel = 0;
        // The crowd channel 49 is heard only when zoomed out below the GameConfig threshold. For
        // example, a threshold of 0.6 at zoom 0.4 with full music gives 20.
        if (zoomLevel < GameConfig.musicVolume) {
            crowdLevel = (int) ((GameConfig.musicVolume - zoomLevel) * musicVolume * 100.0F);
        }
        setFadedVolume(49, crowdLevel, fadeTime);

        // A non-urgent call clears both flags and starts a 500 ms timer whose onExpired sets dirty
        // again, so update() remixes at most once per interval.
        if (!urgent) {
            dirty = false;
            needsRefresh = false;
            if (refreshTimer == null) {
                refreshTimer = new SoundManager();
            }
            com.solsatra.gllib.timer.TimerManager.createTimer(500, 500, false, refreshTimer);
        } else {
            // An urgent call also sets channel 90 to the music volume at once, and channels 2 to 5
            // too when channel 2 is playing.
            SoundEngine.setVolumeFading(90, -1, (int) (musicVolume * 100.0F), 0);
            if (SoundEngine.isPlaying(2)) {
                SoundEngine.setVolumeFading(2, -1, (int) (musicVolume * 100.0F), 0);
                SoundEngine.setVolumeFading(3, -1, (int) (musicVolume * 100.0F), 0);
                SoundEngine.setVolumeFading(4, -1, (int) (musicVolume * 100.0F), 0);
                SoundEngine.setVolumeFading(5, -1, (int) (musicVolume * 100.0F), 0);
            }
        }
    }

    public static void setMusicEnabled(boolean enabled) {
        if (enabled) {
            SoundEngine.stop(1, -1, 500);
            SoundEngine.stop(43, -1, 500);
            SoundEngine.stop(44, -1, 500);
            SoundEngine.stop(45, -1, 500);
            // Enabling stops ambience channels 1, 43, 44 and 45 with a 500 ms fade and fades
            // channel 49 to the music volume.
            SoundEngine.setVolumeFading(49, -1, (int) (musicVolume * 100.0F), 500);
        } else {
            setSuspended(true);
        }
        suspended = enabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
        if (enabled) {
            vibrate();
        }
    }

    public static void update() {
        // When a stop is pending and user music has played, the user-music state is reset and
        // channel 0 is started through applyChannelVolume.
        if (pendingStop && SoundEngine.isUserMusicPlayed()) {
            SoundEngine.resetUserMusic(false);
            applyChannelVolume(0);
        }

        if (!muted && !ducked && !suspended) {
            CameraController camera = CityManager.getInstance().cityView;
            if (camera.viewDirty) {
                needsRefresh = true;
            }

            // Mixes only when the view changed or a refresh was requested (needsRefresh) and the
            // throttle timer has expired (dirty).
            if (needsRefresh && dirty) {
                mixBuffer.clear();
                if (!RenderLayers.isOverlayEnabled()) {
                    // Average the ambience of the screen corners, then blend in the centre
                    mixBuffer.add(resolveSoundSet(screenWidth, 0));
                    mixBuffer.add(resolveSoundSet(0, 0));
                    mixBuffer.divide(2);
                    mixBuffer.add(resolveSoundSet(0, screenHeight));
                    mixBuffer.add(resolveSoundSet(screenWidth, screenHeight));
                    mixBuffer.divide(3);
                    mixBuffer.add(resolveSoundSet(screenWidth >> 1, screenHeight >> 1));
                    mixBuffer.divide(2);

                    // Emitter distances are measured in world units from the point under the
                    // screen centre.
                    float[] center = camera.unproject(screenWidth >> 1, screenHeight >> 1);
                    // A scale further below zoomMax gives a larger multiplier, so emitters get
                    // louder the further the camera is zoomed out.
                    float zoomInfluence = 1.0F + CameraController.zoomMax - camera.getScale();

                    for (int emitterIter = emitters.size() - 1; emitterIter >= 0; emitterIter--) {
                        DistanceRange emitter = emitters.get(emitterIter);
                        int deltaX = (int) center[0] - emitter.target.x;
                        int deltaY = (int) center[1] - emitter.target.y;
                        int distanceSq = deltaX * deltaX + deltaY * deltaY;
                        int volumeLevel;
                        if (distanceSq > emitter.maxDistSq) {
                            volumeLevel = 0;
                        } else if (distanceSq < emitter.minDistSq) {
                            volumeLevel = 100;
                        } else {
                            // Fades linearly between the two radii. For example, minDistSq 100,
                            // rangeSq 300 and distanceSq 250 give 100 - 50 = 50.
                            volumeLevel = 100 - (int) ((distanceSq - emitter.minDistSq) * 100.0F / emitter.rangeSq);
                        }

                        volumeLevel = (int) (volumeLevel * zoomInfluence);
                        if (volumeLevel > 0) {
                            Accumulator4 target = mixBuffer;
                            int emitterType = emitter.typeIndex;
                            // Adds the emitter's level to the slot for its type and caps the total
                            // at 100.
                            target.values[emitterType] += volumeLevel;
                            if (target.values[emitterType] > 100) {
                                target.values[emitterType] = 100;
                            }
                        }
                    }
                    applySoundLevels(false);
                }
            }
        }
    }

    /**
     * Plays the channel at effect volume, at half level while ducked except for channels 48 and
     * 79. Nothing plays while muted.
     */
    public static void applyChannelVolume(int channelId) {
        if (!muted) {
            if (ducked && channelId != 48 && channelId != 79) {
                SoundEngine.playSimple(channelId, (int) (50.0F * sfxVolume));
            } else {
                SoundEngine.playSimple(channelId, (int) (100.0F * sfxVolume));
            }
        }
    }

    /**
     * Maps an x position to pan -100..100. For example, with width 800 the half width is 400, so x
     * 600 gives 50, x 100 gives -75 and x 400 gives 0.
     */
    private static int toPercent(int fraction) {
        int halfWidth = GLLib.getScreenWidth() >> 1;
        return fraction > halfWidth ? (fraction - halfWidth) * 100 / halfWidth : fraction * 100 / halfWidth - 100;
    }

    public static void muteChannel(int channelId) {
        setChannelVolume(channelId, 0);
    }

    public static void applyMusicVolume(int channelId) {
        SoundEngine.setVolume(channelId, (int) (100.0F * musicVolume));
    }

    /**
     * Record keys 22132 to 22135 must match the ones read back in load().
     */
    public static void save(RecordStore store) {
        Variant var = new Variant(sfxVolume);
        store.put(22132, var);
        var = new Variant(musicVolume);
        store.put(22133, var);
        var = new Variant(muted);
        store.put(22134, var);
        var = new Variant(vibrationEnabled);
        store.put(22135, var);
    }

    public static void load(RecordStore store) {
        Variant var = store.get(Integer.valueOf(22132));
        // 0.0 and false are passed as the fallback values for getFloat and getBoolean.
        sfxVolume = var.getFloat(0.0F);
        var = store.get(Integer.valueOf(22133));
        musicVolume = var.getFloat(0.0F);
        var = store.get(Integer.valueOf(22134));
        muted = var.getBoolean(false);
        var = store.get(Integer.valueOf(22135));
        vibrationEnabled = var.getBoolean(false);
    }

    /**
     * Level 0 stops the channel with the fade time. A playing channel fades to the new level. A
     * silent channel, unless muted, starts at half the requested level.
     */
    private static void setFadedVolume(int thisChannel, int thisVolume, int fadeIn) {
        if (thisVolume == 0) {
            setChannelVolume(thisChannel, fadeIn);
        } else if (SoundEngine.isPlaying(thisChannel)) {
            SoundEngine.setVolumeFading(thisChannel, -1, thisVolume, fadeIn);
        } else if (!muted) {
            if (!ducked) {
                SoundEngine.playWithPriority(thisChannel, (thisVolume) / 2, fadeIn);
            } else if (thisChannel != 48 && thisChannel != 79) {
                SoundEngine.playWithPriority(thisChannel, (thisVolume) / 2, fadeIn);
            } else {
                SoundEngine.playWithPriority(thisChannel, (thisVolume) / 2, fadeIn);
            }
        }
    }

    /**
     * Sets a stream's volume with a pan taken from thisBalance, skipped while muted.
     */
    public static void setBalance(int thisChannel, int thisVolume, int thisBalance) {
        if (!muted) {
            SoundEngine.setStreamVolume(thisChannel, thisVolume, toPercent(thisBalance));
        }
    }

    public static void stopAll() {
        try {
            SoundEngine.resumeAll(0);
        } catch (Exception ignored) {
        }
        // While user music is playing, every channel the engine reports as an effect is paused
        // after the resume.
        if (SoundEngine.isUserMusicPlayed()) {
            for (int i = 0; i < 109; i++) {
                if (SoundEngine.isSfx(i)) {
                    SoundEngine.pause(i, -1, 0);
                }
            }
        }
    }

    public static final void unloadAll() {
        for (int i = 0; i < 109; i++) {
            SoundEngine.loadSound("/SOUNDS", i);
        }
    }

    public static void stopSound(int soundId, int fadeTime) {
        SoundEngine.stop(soundId, -1, fadeTime);
    }

    public static void fadeOutAll() {
        SoundEngine.stopAll(500);
    }

    public static boolean isMuted() {
        return muted;
    }

    /**
     * Stops every sound that is not enabled with a 300 ms fade and then starts sound 47; while 47
     * plays, playSound accepts only enabled ids.
     */
    public static void resetVolumes() {
        for (int i = 0; i < 109; i++) {
            if (!enabledSounds[i]) {
                setChannelVolume(i, 300);
            }
        }
        playSound(47, GLLib.getScreenWidth() >> 1);
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static void vibrate() {
        if (vibrationEnabled) {
            GLLib.vibrate(500);
        }
    }

    public SoundManager() {
    }

    @Override
    public final void onExpired(Timer timer) {
        // Sets dirty again when the 500 ms throttle ends, so the next update() can remix.
        dirty = true;
    }

    @Override
    public final void onTick(Timer timer) {
    }

    static {
        // Screen size is read once when the class loads and is used for all later sampling points.
        screenWidth = GLLib.getScreenWidth();
        screenHeight = GLLib.getScreenHeight();
        mixBuffer = new Accumulator4();
        emitters = new ArrayList<>();
        refreshTimer = null;
        suspended = false;
        pendingStop = false;
    }
}
