/*
 * Plays sound on Android through two backends: short clips decoded into a SoundPool, and other
 * sounds played by SoundChannel objects whose queued commands a background thread executes. init
 * reads a per-sound byte table from a pack, allocates every per-sound array, creates the channels
 * and optionally starts the worker. loadSound copies each sound's bytes into a ".snddmp" file in
 * the app's files directory. It then either loads that file into the SoundPool or marks the sound
 * loaded for the channel backend. Play, pause, stop and volume calls act on stored SoundPool
 * stream IDs directly, or on channels whose command queues run() polls under each queue's lock
 * every 10 ms. All state is static, so init must run first and release tears it down.
 */
package com.solsatra.gllib.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.pack.PackReader;
import com.solsatra.gllib.render.RenderBridge;
import com.solsatra.gllib.render.RenderConfig;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The single instance created in init is the worker thread's Runnable, the audio-focus listener
 * passed to AudioManager, and the listener given to each channel.
 */
public final class SoundEngine implements AudioManager.OnAudioFocusChangeListener, SoundCallback, Runnable
{

    /**
     * Per-sound flag; startPlayback and applyCommand refuse any sound whose flag is false.
     */
    static boolean[] loaded;
    /**
     * Selects the backend per sound; set true only in loadSoundData, when column 2 of the sound's
     * table row equals 1.
     */
    private static boolean[] usesSoundPool;
    /**
     * Per-sound playback rate where 100000 is normal speed, because toPlaybackRate divides by
     * 100000; init fills it with 0x186a0, which is 100000.
     */
    private static int[] playRates;
    /**
     * Per sound, a ring of 30 SoundPool stream IDs written by startPlayback; a 0 entry marks an
     * empty slot, and applyCommand skips those.
     */
    private static int[][] streamIds;
    /**
     * Parallel to streamIds: 1 after play or resume, 2 after pause, 0 after stop.
     */
    private static int[][] streamStates;
    /**
     * Counts plays per sound; taken modulo 30, it picks the ring slot the next SoundPool play
     * overwrites.
     */
    private static int[] nextStreamIndex;
    static int[] soundPoolIds;
    /**
     * Pan per sound from -100 to 100, recorded by startPlayback; a positive value attenuates the
     * left side and a negative one the right.
     */
    private static int[] balances;
    /**
     * Last volume percent given to each SoundPool sound, reused when only the pan changes.
     */
    private static int[] volumes;
    /**
     * Starts from the same flag that gates the whole engine; setSoundEnabled toggles it, and
     * startPlayback refuses to play while it is false unless userMusicPlayed is set.
     */
    private static boolean soundEnabled = RenderConfig.useSorting;
    /**
     * Recomputed by run() on each pass; when it ends false the worker waits on the thread monitor
     * until resumeThread wakes it.
     */
    private static boolean somePlaying = true;
    /**
     * Set when another player's music is active at init or in checkMusicFocus; while set,
     * startPlayback refuses sounds for which isSfx is true.
     */
    private static boolean userMusicPlayed;
    private static Context context;
    private static AudioManager audioManager;
    /**
     * Grows only while debug logging is enabled and is used only in a log line.
     */
    private static int totalLoadedSize;
    private static SoundCallback listener;
    /**
     * Stays null unless init starts the worker, in which case null is what the focus request and
     * the channels receive.
     */
    private static SoundEngine instance = null;
    private static boolean threadPaused;
    private static Thread thread = null;
    /**
     * One byte row per sound; the columns read here are 0 priority, 1 loop value, 2 SoundPool flag
     * and 3 random-rate flag.
     */
    private static byte[][] soundTable;

    /**
     * Sound IDs handed to init; the worker loads them on its first pass, then clears the field.
     */
    private static int[] pendingLoads;

    private static String bankName;
    /**
     * Index of the sound pack, used to look up resource names for logging and isSfx.
     */
    private static int bankHandle;
    private static int soundCount;
    /**
     * Number of SoundChannel objects, and therefore the most channel-backed sounds that can play
     * at once.
     */
    private static final int maxChannels = RenderConfig.maxLodLevels;
    /**
     * Passed to the SoundPool constructor as its maximum number of simultaneous streams.
     */
    private static final int maxStreams = RenderConfig.maxRetries;

    private static PackReader soundBank;
    private static boolean initialized;
    private static SoundPool fastSoundPool;
    private static SoundChannel[] channels;
    static {
    	context = GLLib.context.getApplicationContext();
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Writes only when RenderConfig.useTextureCompression is set; the same flag guards every debug
     * log line in this class.
     */
    private static void log(String message)
    {
        if(RenderConfig.useTextureCompression)
            GLLib.debugLog(message, "GLSound", 3);
    }

    /**
     * Sets up both backends once. A later call still replaces pendingLoads and soundBank but skips
     * the rest, because initialized is already true.
     */
    public static void init(String tablePack, String soundPack, int preloadSounds[], String packList[])
    {
        pendingLoads = preloadSounds;
        soundBank = new PackReader();
        soundBank.init(packList);
        if(RenderConfig.useSorting && !initialized)
        {
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog("Init", "GLSound", 3);
            // loadSoundData skips writing a dump file that already exists, so old dumps are
            // removed here to force each file to be rewritten from current pack data.
            cleanTempFiles();
            bankName = soundPack;
            bankHandle = soundBank.indexOfPack(soundPack);
            soundBank.openPack(tablePack);
            // The first array in the table pack gives one row per sound; its length fixes
            // soundCount and the size of every per-sound array below.
            soundTable = (byte[][])soundBank.readArray(0);
            soundBank.close();
            soundCount = soundTable.length;
            usesSoundPool = new boolean[soundCount];
            playRates = new int[soundCount];
            balances = new int[soundCount];
            volumes = new int[soundCount];
            GLLib.fillArray(playRates, 0x186a0);
            soundPoolIds = new int[soundCount];
            // Stream type 3 is AudioManager.STREAM_MUSIC; the third argument is SoundPool's source
            // quality value.
            fastSoundPool = new SoundPool(maxStreams, 3, 100);
            fastSoundPool.setOnLoadCompleteListener(new LoadCompleteListener());
            // 30 slots per sound: the 31st play of a sound wraps to slot 0 and overwrites the ID
            // stored there.
            streamIds = new int[soundCount][30];
            streamStates = new int[soundCount][30];
            nextStreamIndex = new int[soundCount];
            loaded = new boolean[soundCount];
            initialized = true;
            channels = new SoundChannel[maxChannels];
            for(int j = 0; j < maxChannels; j++)
                channels[j] = new SoundChannel(j);

            // Nothing plays yet, so the worker will go to waiting on its first pass until a play
            // or resume wakes it.
            somePlaying = false;
            // The worker starts only when useAutoReload is set and no worker exists; it also
            // performs the preload of pendingLoads.
            if(RenderConfig.useAutoReload && thread == null)
            {
                instance = new SoundEngine();
                thread = new Thread(instance, "SoundThread");
                thread.start();
            }
            for(int i = 0; i < maxChannels; i++)
                channels[i].listener = instance;

            if(RenderConfig.useTextureCompression)
                GLLib.debugLog((new StringBuilder("s_audioManager.isMusicActive() ")).append(audioManager.isMusicActive()).toString(), "GLSound", 3);
            // If another player's music is active, focus is not requested and that music is
            // flagged instead; the request uses stream 3 (music) and duration hint 1
            // (AUDIOFOCUS_GAIN).
            if(!audioManager.isMusicActive())
            {
                audioManager.requestAudioFocus(instance, 3, 1);
            } else
            {
                userMusicPlayed = true;
            }
            GLLib.registerBridge(new RenderBridge());
            
            // On one device model, matched by a substring of the microedition.device property, the
            // dump files are deleted a second time at the end of init.
            String DeviceName = GLLib.getProperty("microedition.device");
            new StringBuilder("THO DEBUG :: deviceName = ").append(DeviceName).toString();	    	
        	if(DeviceName.indexOf("MediaPad 10 FHD") >= 0)
        		cleanTempFiles();
        }
    }

    /**
     * Stops every sound, gives up audio focus, releases the SoundPool and every channel player,
     * and drops the per-sound arrays.
     */
    public static void release()
    {
        if(!RenderConfig.useSorting || !initialized)
            return;
        if(RenderConfig.useTextureCompression)
            GLLib.debugLog("quit", "GLSound", 3);
        // Must run before initialized is cleared, because stop returns at once when the engine is
        // not initialized.
        stopAll(0);
        audioManager.abandonAudioFocus(instance);
        // Clearing this also ends the worker's loop at its next check.
        initialized = false;
        loaded = null;
        usesSoundPool = null;
        playRates = null;
        fastSoundPool.release();
        fastSoundPool = null;
        soundPoolIds = null;
        streamIds = (int[][]) null;
        nextStreamIndex = null;
        balances = null;
        volumes = null;
        soundTable = null;
        for(int i = 0; i < maxChannels; i++)
        {
            SoundChannel soundchannel = channels[i];            
            // On the one matched device model the player is released without taking the channel's
            // command lock; elsewhere the lock keeps the worker from using the player during
            // release.
            String deviceName = GLLib.getProperty("microedition.device");
            new StringBuilder("THO DEBUG :: deviceName = ").append(deviceName).toString();	    	
        	if(deviceName.indexOf("MediaPad 10 FHD") >= 0)
        		soundchannel.player.release();
            else
                synchronized(soundchannel.commands)
                {   
                	soundchannel.player.release();
                }
        }

    }

    public static void setListener(SoundCallback soundcallback)
    {
        listener = soundcallback;
    }

    /**
     * Sets the volume of every instance of a sound at once, with no fade.
     */
    public static final void setVolume(int soundId, int volume)
    {
        setVolumeFading(soundId, -1, volume, 0);
    }

    /**
     * SoundPool sounds ignore stream and fadingTime and get the new volume on all 30 slots, using
     * the pan stored at the last play. Channel sounds get changeVolume on every channel currently
     * holding soundId.
     */
    public static final void setVolumeFading(int soundId, int stream, int volume, int fadingTime)
    {
        if(!RenderConfig.useSorting || !initialized)
            return;
        if(usesSoundPool[soundId])
        {
            log((new StringBuilder("Set volume to ")).append(volume).append(" for sound ").append(soundId).append(", stream -1").toString());
            // Example: volume 80 with balance 50 gives left 80 - 50*80/100 = 40, i.e. gain 0.4,
            // and right gain 0.8.
            float left = getLeftVolume(volume, balances[soundId]);
            float right = getRightVolume(volume, balances[soundId]);
            for(int i = 0; i < streamIds[soundId].length; i++)
            {
                fastSoundPool.setVolume(streamIds[soundId][i], left, right);
                volumes[soundId] = volume;
            }

            return;
        }
        log((new StringBuilder("Set volume to ")).append(volume).append(" for sound ").append(soundId).append(", fadingTime ").append(fadingTime).toString());
        for(int i = 0; i < maxChannels; i++)
            if(channels[i].currentSound == soundId)
                channels[i].changeVolume(volume, fadingTime);

    }

    public static boolean isUserMusicPlayed()
    {
        return userMusicPlayed;
    }

    /**
     * Reads the sound's bytes from packName and hands them to loadSoundData; negative IDs are
     * ignored, and column 2 of the table row picks the backend.
     */
    public static void loadSound(String packName, int soundId)
    {

        boolean useSoundPool = false;
        if(RenderConfig.useSorting)
        {
            if(!RenderConfig.useSorting || !initialized)
                return;
            GLLib.freeMemory();
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog((new StringBuilder("LoadSound : ")).append(soundId).toString(), "GLSound", 3);
            if(soundId < 0)
                return;
            useSoundPool = soundTable[soundId][2] == 1;
            GLLib.freeMemory();
            soundBank.openPack(packName);
            byte data[] = soundBank.readResourceCached(soundId);
            // One less than the resource size reported by the pack is written to the dump file.
            int size = soundBank.getResourceSize(soundId) - 1;
            loadSoundData(data, soundId, useSoundPool, size);
        }
    }

    /**
     * Writes the bytes to <filesDir>/<soundId>.snddmp if that file is missing, then loads the file
     * into the SoundPool or marks the sound loaded for the channel backend.
     */
    private static void loadSoundData(byte data[], int soundId, boolean useSoundPool, int size)
    {
        if(!RenderConfig.useSorting || !initialized)
            return;
        if(data == null || data.length <= 0)
        {
            GLLib.debugLog((new StringBuilder("LoadSound: soundData is null. Sound ")).append(soundId).append(" not available.").toString(), "GLSound", 6);
            return;
        }
        if(loaded != null)
        {
            // A sound already flagged loaded is not reloaded, so repeated preloads of the same ID
            // do nothing.
            if(loaded[soundId])
            {
                GLLib.debugLog((new StringBuilder("LoadSound: sound ")).append(soundId).append(" is already loaded").toString(), "GLSound", 6);
                return;
            }
        } else
        {
            GLLib.debugLog("Sound engine is not initialized!!!", "GLSound", 3);
        }
        if(soundId < 0)
        {
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog("dummy sound skipping", "GLSound", 3);
            return;
        }
        if(RenderConfig.useTextureCompression)
            GLLib.debugLog((new StringBuilder("LoadSound for slot : ")).append(soundId).toString(), "GLSound", 3);
        
        // An existing dump from an earlier load is reused without being rewritten; cleanTempFiles
        // at init is what forces fresh files.
        File file = new File(context.getFilesDir(), (new StringBuilder()).append(soundId).append(".snddmp").toString());
        if(!file.exists())
        {
        	FileOutputStream outputstream = null;
        	try{
        		// Mode 0 is Context.MODE_PRIVATE; a write failure is only logged, and the method
        		// then carries on with whatever file exists.
        		outputstream = context.openFileOutput((new StringBuilder()).append(soundId).append(".snddmp").toString(), 0);
        		
        		outputstream.write(data, 0, size);
        		outputstream.flush();
        	}
        	catch(Exception e)
        	{
        		GLLib.logException(e);
        	}
        	finally
        	{
        		if(outputstream != null)
        			try{
        				outputstream.close();
        			}
        			catch(Exception e)
        			{
        				GLLib.logException(e);
        			}
        	}
        	if(RenderConfig.useTextureCompression){
    			GLLib.debugLog((new StringBuilder("Create file : ")).append(soundId).append(".snddmp").toString(), "GLSound", 3);
    			GLLib.debugLog((new StringBuilder("Size : ")).append(data.length).toString(), "GLSound", 3);
        	}
        }
        if(useSoundPool)
        {
        	usesSoundPool[soundId] = useSoundPool;
        	// SoundPool.load works from the dump file's path and returns an ID at once while
        	// decoding continues in the background; 1 is the load priority argument.
        	soundPoolIds[soundId] = fastSoundPool.load((new StringBuilder()).append(context.getFilesDir()).append("/").append(soundId).append(".snddmp").toString(), 1);
        	if(RenderConfig.useTextureCompression)
        	{
        		totalLoadedSize += data.length;
        		GLLib.debugLog((new StringBuilder("Total size in SoundPool : ")).append(totalLoadedSize).toString(), "GLSound", 3);
        		GLLib.debugLog((new StringBuilder("Loading sound : ")).append(soundId).append(" to SoundPool. Given soundID is ").append(soundPoolIds[soundId]).toString(), "GLSound", 3);
        	}        
        } 
        else 
        {
        	// Only the channel-backed branch sets the loaded flag here.
        	loaded[soundId] = true;
        }
    }


    /**
     * Returns -1 when the engine is not initialized or no channel holds the sound. SoundPool
     * sounds return the volume last stored for them, and channel sounds return the first matching
     * channel's volume.
     */
    public static int getVolume(int soundId)
    {
        int volume = -1;
        if(!RenderConfig.useSorting || !initialized)
            return volume;
        if(usesSoundPool[soundId])
            volume = volumes[soundId];
        else
        {
            SoundChannel soundchannel = findChannel(soundId);
            if(soundchannel != null)
                volume = soundchannel.volume;
        }
        return volume;
    }

    /**
     * Consults only the channels, so the result reflects channel-backed sounds; it is false when
     * no channel holds soundId.
     */
    public static boolean isPlaying(int soundId)
    {
        boolean playing = false;
        if(RenderConfig.useSorting && initialized)
        {
            SoundChannel soundchannel = findChannel(soundId);
            if(soundchannel != null)
            {
                playing = soundchannel.isBusy();
            } else
            {
                playing = false;
            }
        }
        return playing;
    }

    /**
     * A positive balance lowers the left side by balance percent of the volume, using integer
     * division. Example: volume 70 and balance 30 give 70 - 2100/100 = 49, i.e. gain 0.49.
     */
    static float getLeftVolume(int volume, int balance)
    {
        float gain = 0.0F;
        if(balance <= 0)
            gain = percentToGain(volume);
        else
            gain = percentToGain(volume - balance * volume / 100);
        return gain;
    }

    /**
     * Mirror of getLeftVolume: a negative balance lowers the right side. Example: volume 70 and
     * balance -30 give right gain 0.49 and left gain 0.7.
     */
    static float getRightVolume(int volume, int balance)
    {
        float gain = 0.0F;
        if(balance >= 0)
            gain = percentToGain(volume);
        else
            gain = percentToGain(volume - Math.abs(balance) * volume / 100);
        return gain;
    }

    /**
     * Returns the SoundPool stream ID or the channel number used, or -1 when the engine is off,
     * sound is disabled, the sound is refused, not loaded, resumed instead, or no channel can be
     * had.
     */
    public static int startPlayback(int soundId, int loop, int volume, int priority, boolean ignored, int fadeTime, int balance)
    {
        if(!RenderConfig.useSorting || !initialized)
            return -1;
        if(!soundEnabled && !userMusicPlayed)
        {
        	return -1;
        }
        if(RenderConfig.useTextureCompression)
        	GLLib.debugLog((new StringBuilder("sound name ")).append(soundBank.getResourceName(bankHandle, soundId)).toString(), "GLSound", 3);
        
        // While other music is flagged, any sound whose resource name does not start with "SFX"
        // (isSfx true) is refused.
        if(userMusicPlayed && isSfx(soundId))
        {
            return -1;
        }
        if(soundId < 0)
        {
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog("dummy sound skipping", "GLSound", 3);
            return -1;
        }
        if(!loaded[soundId])
        {
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog((new StringBuilder("[PLAY] Sound ")).append(soundId).append(" is not loaded yet)!").toString(), "GLSound", 6);
            return -1;
        }
        if(usesSoundPool[soundId])
        {
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog("Use SoundPool", "GLSound", 3);
            boolean resumed = false;
            // A loop value of 0 maps to SoundPool's -1, repeat forever, and any other value to 0,
            // play once. For looping sounds, paused streams are resumed instead of starting
            // another copy, and any resume makes the call return -1.
            for(int i = 0; i < streamIds[soundId].length; i++)
                if(loop == 0 && streamIds[soundId][i] != 0)
                {
                    if(streamStates[soundId][i] != 2)
                        continue;
                    fastSoundPool.resume(streamIds[soundId][i]);
                    streamStates[soundId][i] = 1;
                    resumed = true;
                }

            if(resumed)
                return -1;
            // A nonzero column 3 picks a random rate between 94000 and 106000, i.e. 0.94x to 1.06x
            // speed; otherwise the sound's last rate is kept.
            if(soundTable[soundId][3] != 0)
                playRates[soundId] = MathUtil.randomIntInRange(94000, 106000);
            if(RenderConfig.useTextureCompression)
            {
                GLLib.debugLog((new StringBuilder("Play SoundPool for sound ")).append(soundPoolIds[soundId]).toString(), "GLSound", 3);
                GLLib.debugLog((new StringBuilder("Volume ")).append(percentToGain(volume)).toString(), "GLSound", 3);
                // SoundPool ranks higher numbers as higher priority, so the table value is
                // inverted: table priority 0 becomes 15, and 5 becomes 10.
                GLLib.debugLog((new StringBuilder("Priority ")).append(15 - priority).toString(), "GLSound", 3);
                GLLib.debugLog((new StringBuilder("Loop ")).append(loop != 0 ? 0 : -1).toString(), "GLSound", 3);
                GLLib.debugLog((new StringBuilder("Rate ")).append(toPlaybackRate(playRates[soundId])).toString(), "GLSound", 3);
            }
            balances[soundId] = balance;
            volumes[soundId] = volume;
            float left = getLeftVolume(volume, balance);
            float right = getRightVolume(volume, balance);            
            int streamId = fastSoundPool.play(soundPoolIds[soundId], left, right, 15 - priority, loop != 0 ? 0 : -1, toPlaybackRate(playRates[soundId]));
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog((new StringBuilder("StreamID ")).append(streamId).toString(), "GLSound", 6);
            // Stores the new stream in the next ring slot; for example, the 32nd play uses slot 31
            // % 30 = 1.
            streamIds[soundId][nextStreamIndex[soundId] % 30] = streamId;
            streamStates[soundId][nextStreamIndex[soundId] % 30] = 1;
            nextStreamIndex[soundId]++;
            return streamId;
        }
        SoundChannel soundchannel = null;
        if(RenderConfig.useSorting)
        {
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog("Use MediaPlayer", "GLSound", 3);
            // Takes the first idle channel, otherwise one findReplaceableChannel allows to be
            // replaced, otherwise gives up with -1.
            soundchannel = findFreeChannel();
            if(soundchannel == null)
            {
                soundchannel = findReplaceableChannel(priority);
                if(soundchannel == null)
                    return -1;
            }
            // Fade-ins are allowed only when useAsyncLoad is set.
            if(!RenderConfig.useAsyncLoad)
                fadeTime = 0;
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog((new StringBuilder("Play: Channel[")).append(soundchannel.channelNumber).append("], ").append("ID[").append(soundId).append("], ").append("Loop[").append(loop).append("], ").append("Volume[").append(volume).append("] and ").append("Priority[").append(priority).append("]").toString(), "GLSound", 3);
            // Reusing a busy channel replaces its current command with a stop that fades from the
            // current volume to 0 over 50 ms. Its queue is cleared, and setting muted starts that
            // fade in run().
            if(soundchannel.isBusy())
            {
                soundchannel.log("Set force stop command");
                synchronized(soundchannel.commands)
                {
                    soundchannel.currentCommand = new SoundCommand(1, 0, 0, 0);
                    soundchannel.fadeVolume = 50;
                    soundchannel.pending = soundchannel.volume;
                    soundchannel.targetVolume = 0;
                    soundchannel.playStart = System.currentTimeMillis();
                    soundchannel.muted = true;
                    soundchannel.commands.clear();
                }
            }
            soundchannel.currentSound = soundId;
            // currentSound is set before play so that findChannel, stop and the volume calls
            // already see the channel as holding this sound.
            soundchannel.play(volume, loop, priority, fadeTime, balance);
            // Wakes the worker if it went to waiting because nothing was playing.
            if(soundEnabled && !somePlaying)
            {
                somePlaying = true;
                resumeThread();
            }
        }
        return soundchannel.channelNumber;
    }

    /**
     * The three play helpers take the loop value from column 1 and the priority from column 0 of
     * the sound's table row; they differ only in fade time and pan.
     */
    public static int playWithPriority(int soundId, int volume, int fadeTime)
    {
        if(!RenderConfig.useSorting || !initialized || (!soundEnabled && !userMusicPlayed))
            return -1;
        return startPlayback(soundId, soundTable[soundId][1], volume, soundTable[soundId][0], false, fadeTime, 0);
    }

    /**
     * The reserved argument is not passed on; only balance reaches startPlayback.
     */
    public static int playWithPan(int soundId, int volume, int reserved, int balance)
    {
        if(!RenderConfig.useSorting || !initialized || (!soundEnabled && !userMusicPlayed))
            return -1;
        return startPlayback(soundId, soundTable[soundId][1], volume, soundTable[soundId][0], false, 0, balance);
    }

    public static int playSimple(int soundId, int volume)
    {
        if(!RenderConfig.useSorting || !initialized || (!soundEnabled && !userMusicPlayed))
            return -1;
        return startPlayback(soundId, soundTable[soundId][1], volume, soundTable[soundId][0], false, 0, 0);
    }

    /**
     * For SoundPool sounds, pauses every stored stream of the sound and ignores stream and
     * fadeTime. For channel sounds, every channel holding it is paused with no fade.
     */
    public static final void pause(int soundId, int stream, int fadeTime)
    {
        if(!RenderConfig.useSorting || !initialized)
            return;
        if(soundId < 0)
        {
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog("dummy sound skipping", "GLSound", 3);
            return;
        }
        if(usesSoundPool[soundId])
        {
            applyCommand(soundId, -1, 1);
            return;
        }
        for(int i = 0; i < maxChannels; i++)
            if(channels[i].currentSound == soundId)
                channels[i].pause(0);

    }

    /**
     * Pauses all channels with a 500 ms fade and pauses the SoundPool at once.
     */
    public static void fadeOutAll()
    {
        pauseAllChannels(500);
    }

    public static void pauseAll()
    {
        if(RenderConfig.useSorting && initialized)
            pauseAllChannels(0);
    }

    private static void pauseAllChannels(int fadeTime)
    {
        if(!RenderConfig.useSorting || !initialized)
        {
            return;
        } else
        {
            for(int i = 0; i < maxChannels; i++)
                channels[i].pause(fadeTime);

            // autoPause pauses every active SoundPool stream, not just those tracked in streamIds.
            fastSoundPool.autoPause();
            return;
        }
    }

    /**
     * Queues a resume on every channel whose completed flag shows it was paused by the worker,
     * then wakes the worker and resumes all SoundPool streams.
     */
    public static void resumeAll(int fadeTime)
    {
        if(!RenderConfig.useSorting || !initialized)
        {
            return;
        } else
        {
            for(int i = 0; i < maxChannels; i++)
            {
                SoundChannel soundchannel = channels[i];
                if(soundchannel.completed)
                    synchronized(soundchannel.commands)
                    {
                        // The command's last field becomes the fade target in run(), so the
                        // channel returns to the volume saved when its pause command began.
                        SoundCommand soundcommand = new SoundCommand(3, 0, 0, soundchannel.pausedVolume);
                        // containsCommand prevents queuing a second identical resume when
                        // resumeAll is called repeatedly.
                        if(!soundchannel.containsCommand(soundcommand))
                        {
                            soundchannel.log("Put resume command");
                            soundchannel.commands.add(soundcommand);
                        }
                    }
            }

            if(soundEnabled && !somePlaying)
            {
                somePlaying = true;
                resumeThread();
            }
            fastSoundPool.autoResume();
            return;
        }
    }

    /**
     * Stops one sound. On SoundPool, looping sounds are only paused, so a later looping play
     * resumes them, while others are stopped with their ring slots and counter reset. Channels get
     * a queued stop command.
     */
    public static final void stop(int soundId, int stream, int fadeTime)
    {
        if(!RenderConfig.useSorting || !initialized)
            return;
        if(soundId < 0)
        {
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog("dummy sound skipping", "GLSound", 3);
            return;
        }
        if(usesSoundPool[soundId])
        {
            if(soundTable[soundId][1] == 0)
            {
                applyCommand(soundId, -1, 1);
            } else
            {
                applyCommand(soundId, -1, 0);
                GLLib.fillArray(streamIds[soundId], 0);
                nextStreamIndex[soundId] = 0;
            }
            return;
        }
        if(!RenderConfig.useAsyncLoad)
            fadeTime = 0;
        for(int i = 0; i < maxChannels; i++)
            if(channels[i].currentSound == soundId)
            {
                SoundChannel soundchannel = channels[i];
                
                String deviceName = GLLib.getProperty("microedition.device");
                new StringBuilder("THO DEBUG :: deviceName = ").append(deviceName).toString();
                // A channel already marked disabled has a stop pending and is skipped, except on
                // the one matched device model.
                if(soundchannel.disabled && deviceName.indexOf("MediaPad 10 FHD") < 0)
                    continue;
                // A paused channel is stopped without a fade; otherwise the stop fades from the
                // channel's current volume to 0 over fadeTime ms.
                int commandFade = soundchannel.completed ? 0 : fadeTime;
                SoundCommand soundcommand = new SoundCommand(1, commandFade, soundchannel.volume, 0);
                synchronized(soundchannel.commands)
                {
                    if(!soundchannel.containsCommand(soundcommand))
                    {
                        soundchannel.log("Put stop command");
                        soundchannel.commands.clear();
                        // Only a channel whose player is actually playing gets the stop command;
                        // otherwise it is simply detached from the sound. Clearing currentCommand
                        // lets run() take the stop on its next pass.
                        if(soundchannel.player.isPlaying())
                        {
                            soundchannel.log("Add stop command");
                            soundchannel.disabled = true;
                            soundchannel.commands.add(soundcommand);
                            soundchannel.currentCommand = null;
                        } else
                        {
                            soundchannel.currentSound = -1;
                        }
                    }
                }
            }

    }

    /**
     * Calls stop for every sound ID from 0 to soundCount - 1, whatever its state.
     */
    public static void stopAll(int fadeTime)
    {
        if(RenderConfig.useSorting && initialized)
            for(int i = 0; i < soundCount; i++)
                stop(i, -1, fadeTime);

    }

    /**
     * Despite the name, this changes pan. SoundPool sounds keep their stored volume with the new
     * balance, on all slots when stream is -1 or on that one stream ID. Channel sounds treat
     * stream as a channel index.
     */
    public static final void setStreamVolume(int soundId, int stream, int balance)
    {
        if(!RenderConfig.useSorting || !initialized)
            return;
        if(usesSoundPool[soundId])
        {
            float left = getLeftVolume(volumes[soundId], balance);
            float right = getRightVolume(volumes[soundId], balance);
            if(stream == -1)
            {
                for(int i = 0; i < streamIds[soundId].length; i++)
                    fastSoundPool.setVolume(streamIds[soundId][i], left, right);

            } else
            {
                fastSoundPool.setVolume(stream, left, right);
            }
        } else
        if(stream == -1)
        {
            for(int i = 0; i < maxChannels; i++)
                if(channels[i].currentSound == soundId)
                    channels[i].setPan(balance);

        } else
        if(channels[stream].currentSound == soundId)
            channels[stream].setPan(balance);
    }

    /**
     * Clamps a percent to a 0..1 gain: -5 gives 0.0, 45 gives 0.45, and 150 gives 1.0.
     */
    private static float percentToGain(int percent)
    {
        float gain = 0.0F;
        if(percent < 0)
            gain = 0.0F;
        else
        if(percent > 100)
            gain = 1.0F;
        else
            gain = (float)percent / 100F;
        return gain;
    }

    /**
     * Clamps rate/100000 to SoundPool's 0.5..2.0 range: 100000 gives 1.0, 30000 gives 0.5, 250000
     * gives 2.0, and -1 gives 0.5.
     */
    private static float toPlaybackRate(int rate)
    {
        float playbackRate = 0.0F;
        if(rate < 50000)
            playbackRate = 0.5F;
        else
        if(rate > 200000)
            playbackRate = 2.0F;
        else
            playbackRate = (float)rate / 100000F;
        return playbackRate;
    }

    /**
     * Returns true for resource names that do not start with "SFX".
     */
    public static boolean isSfx(int soundId)
    {
        return soundBank.getResourceName(bankHandle, soundId).startsWith("SFX") ? false : true;
    }

    /**
     * Enabling clears any user-music flag and wakes the worker. Disabling queues stops for all
     * sounds, then clears the flag only after a 10 ms sleep; an interrupt leaves sound enabled.
     */
    public static void setSoundEnabled(boolean enable)
    {
        if(!RenderConfig.useSorting || !initialized)
            return;
        if(RenderConfig.useTextureCompression)
        {
            GLLib.debugLog((new StringBuilder("EnableSound: Is sound enabled = ")).append(soundEnabled).toString(), "GLSound", 6);
            GLLib.debugLog((new StringBuilder("EnableSound: Enable sound = ")).append(enable).toString(), "GLSound", 6);
            GLLib.debugLog((new StringBuilder("EnableSound: Thread pause = ")).append(false).toString(), "GLSound", 6);
        }
        if(enable && !soundEnabled)
        {
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog((new StringBuilder("EnableSound: s_isUserMusicPlayed = ")).append(userMusicPlayed).toString(), "GLSound", 6);
            if(userMusicPlayed)
                userMusicPlayed = false;
            soundEnabled = true;
            resumeThread();
        } else
        if(!enable && soundEnabled)
            try
            {
                stopAll(0);
                Thread.sleep(10L);
                soundEnabled = false;
            }
            catch(InterruptedException interruptedexception)
            {
            	GLLib.logException(interruptedexception);
            }
    }

    /**
     * Clears userMusicPlayed so sounds refused while other music played can start again.
     */
    public static void resetUserMusic(boolean played)
    {
        userMusicPlayed = false;
    }

    /**
     * Re-checks for other music: if none is active, focus is requested and the flag is cleared;
     * otherwise the flag is set.
     */
    public static void checkMusicFocus()
    {
        if(RenderConfig.useTextureCompression)
            GLLib.debugLog("ResumeNotify", "GLSound", 6);
        if(!audioManager.isMusicActive())
        {
            audioManager.requestAudioFocus(instance, 3, 1);
            userMusicPlayed = false;
            if(listener != null);
        } else
        {
            userMusicPlayed = true;
        }
        log((new StringBuilder("ResumeNotify: s_isUserMusicPlayed ")).append(userMusicPlayed).toString());
    }

    /**
     * Deletes every .snddmp file in the files directory; any failure, including a null listing, is
     * caught and only logged.
     */
    private static void cleanTempFiles()
    {
        try
        {
            File files[] = context.getFilesDir().listFiles();
            for(int i = 0; i < files.length; i++)
                if(files[i] != null && files[i].getName().endsWith(".snddmp"))
                {
                    log((new StringBuilder("Cleaning temp file ")).append(files[i]).toString());
                    files[i].delete();
                }

        }
        catch(Exception exception)
        {
            log((new StringBuilder("Error while cleaning temp files: ")).append(exception).toString());
            exception.printStackTrace();
        }
    }

    /**
     * Returns the first idle channel in index order, or null when all are in use.
     */
    private static final SoundChannel findFreeChannel()
    {
        for(int i = 0; i < maxChannels; i++)
            if(channels[i].isIdle())
                return channels[i];

        return null;
    }

    /**
     * Picks the channel with the largest loopCount above the requested priority; a tie at that
     * value goes to the channel with the larger-or-equal playback position. Example: request 2
     * with loopCounts [1,3,3] selects channel 1, then channel 2 if its position is at least
     * channel 1's. Returns null when no channel exceeds the request.
     */
    private static final SoundChannel findReplaceableChannel(int priority)
    {
        SoundChannel soundchannel = null;
        int highest = priority;
        for(int i = 0; i < maxChannels; i++)
            if(highest < channels[i].loopCount)
            {
                highest = channels[i].loopCount;
                soundchannel = channels[i];
            } else
            if(highest == channels[i].loopCount && highest > priority)
            {
                SoundChannel candidate = channels[i];
                if(soundchannel.player.getCurrentPosition() <= candidate.player.getCurrentPosition())
                    soundchannel = candidate;
            }

        return soundchannel;
    }

    /**
     * Returns the first channel whose currentSound matches; other channels holding the same sound
     * are not seen by getVolume or isPlaying.
     */
    private static final SoundChannel findChannel(int soundId)
    {
        for(int i = 0; i < maxChannels; i++)
            if(channels[i].currentSound == soundId)
                return channels[i];

        return null;
    }

    /**
     * Wakes the worker from its wait only when a worker exists, the engine is initialized, and
     * GLLib is not paused.
     */
    private static void resumeThread()
    {
        if(!RenderConfig.useAutoReload)
            return;
        if(!initialized)
            return;
        if(!GLLib.paused)
            synchronized(thread)
            {
                if(RenderConfig.useTextureCompression)
                    GLLib.debugLog("Resume thread", "GLSound", 6);
                thread.notify();
            }
    }

    /**
     * Applies a code to every non-empty ring slot of a sound: 0 stops and empties the slot, 1
     * pauses, 2 resumes, and 3 sets the rate to toPlaybackRate(-1), i.e. 0.5.
     */
    private static void applyCommand(int soundId, int stream, int command)
    {
        if(!loaded[soundId])
        {
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog((new StringBuilder("[SETSOUNDPOOLPARAMETER]")).append("Couldn't set parameter ").append(command).append(". Sound ").append(soundId).append(" is not loaded yet!").toString(), "GLSound", 6);
            return;
        }
        for(int i = 0; i < streamIds[soundId].length; i++)
        {
            if(streamIds[soundId][i] == 0)
                continue;
            switch(command)
            {
            default:
                break;

            case 3: // '\003'
                fastSoundPool.setRate(streamIds[soundId][i], toPlaybackRate(-1));
                break;

            case 1: // '\001'
                fastSoundPool.pause(streamIds[soundId][i]);
                streamStates[soundId][i] = 2;
                break;

            case 0: // '\0'
                if(RenderConfig.useTextureCompression)
                    GLLib.debugLog((new StringBuilder("Stopping stream ")).append(streamIds[soundId][i]).toString(), "GLSound", 6);
                fastSoundPool.stop(streamIds[soundId][i]);
                streamStates[soundId][i] = 0;
                streamIds[soundId][i] = 0;
                break;

            case 2: // '\002'
                fastSoundPool.resume(streamIds[soundId][i]);
                streamStates[soundId][i] = 1;
                break;
            }
        }

    }

    /**
     * Acts only when a listener is set: any focus change other than the loss codes -1, -2 and -3
     * clears userMusicPlayed.
     */
    @Override
    public final void onAudioFocusChange(int focusChange)
    {

        if(RenderConfig.useTextureCompression)
            GLLib.debugLog((new StringBuilder("s_listener = ")).append(listener).toString(), "GLSound", 6);
        if(listener != null)
        {
            if(RenderConfig.useTextureCompression)
                GLLib.debugLog((new StringBuilder("focusChange = ")).append(focusChange).toString(), "GLSound", 6);
            if(userMusicPlayed && focusChange != -1 && focusChange != -2 && focusChange != -3)
            {
                userMusicPlayed = false;
            }
        }
    }

    /**
     * Worker loop: preloads pendingLoads once, then on each pass starts or advances every
     * channel's command, steps fades, and waits when nothing is playing.
     */
    @Override
    public final void run()
    {
        while(initialized)
        {
            if(!RenderConfig.useSorting || !initialized)
                break;
            // The preload runs on the worker, so init returns before the sounds listed in
            // preloadSounds are loaded.
            if(pendingLoads != null)
            {
                for(int i = 0; i < pendingLoads.length; i++)
                    loadSound(bankName, pendingLoads[i]);

                pendingLoads = null;
                
                String DeviceName = GLLib.getProperty("microedition.device");
                new StringBuilder("THO DEBUG :: deviceName = ").append(DeviceName).toString();	    	
            	// On the one matched device model the pack reader is closed after the preload.
            	if(DeviceName.indexOf("MediaPad 10 FHD") >= 0)
            		soundBank.close();
            }
            // Reset before the channel scan, which sets it again if any channel is busy and not
            // paused.
            somePlaying = false;
            try
            {
                for(int i = 0; i < maxChannels; i++)
                {
                    SoundChannel soundchannel = channels[i];
                    // All channel state is read and written under the commands lock, the same lock
                    // stop, startPlayback and resumeAll take.
                    synchronized(soundchannel.commands)
                    {
                        // A new command is taken only when none is active and the player is not
                        // preparing. Its fields become fade duration in ms, start volume and
                        // target volume, and a nonzero fade sets muted to mean a fade is running.
                        if(soundchannel.currentCommand == null && !soundchannel.commands.isEmpty() && !soundchannel.preparing)
                        {
                            soundchannel.currentCommand = soundchannel.commands.poll();
                            soundchannel.fadeVolume = soundchannel.currentCommand.param;
                            soundchannel.pending = soundchannel.currentCommand.volume;
                            // A pause fades from the current volume, which is saved so resumeAll
                            // can fade back to it.
                            if(soundchannel.currentCommand.type == 2)
                            {
                                soundchannel.pausedVolume = soundchannel.volume;
                                soundchannel.log((new StringBuilder("m_beforePauseVolume ")).append(soundchannel.pausedVolume).toString());
                                soundchannel.pending = soundchannel.volume;
                            }
                            soundchannel.targetVolume = soundchannel.currentCommand.pan;
                            soundchannel.playStart = System.currentTimeMillis();
                            if(soundchannel.fadeVolume != 0)
                                soundchannel.muted = true;
                            soundchannel.log((new StringBuilder("Poll command ")).append(SoundChannel.commandName(soundchannel.currentCommand.type)).append(" with fading time ").append(soundchannel.currentCommand.param).toString());
                        }
                        if(soundchannel.currentCommand != null)
                        {
                            soundchannel.log((new StringBuilder("Command = ")).append(SoundChannel.commandName(soundchannel.currentCommand.type)).toString());
                            // Command types: 0 play, 1 stop, 2 pause, 3 resume, 4 volume change.
                            switch(soundchannel.currentCommand.type)
                            {
                            default:
                                break;

                            case 0: // '\0'
                                try
                                {
                                    soundchannel.log((new StringBuilder("Execute play command with sound ")).append(soundchannel.currentSound).toString());
                                    // prepare() runs synchronously on the worker. On any failure
                                    // the queue is cleared and the player reset, so the channel is
                                    // left without work.
                                    soundchannel.setSource(soundchannel.player);
                                    soundchannel.preparing = true;
                                    
                                    soundchannel.player.setOnPreparedListener(new PreparedListener(soundchannel));
                                    soundchannel.player.setOnErrorListener(soundchannel.errorListener);
                                    soundchannel.player.prepare();
                                    if(soundchannel.playMode == 0)
                                        soundchannel.prepareNext();
                                    soundchannel.currentCommand = null;
                                } catch(Exception ex) {
                                	GLLib.logException(ex);
                                    (new StringBuilder("Error in update channel ")).append(soundchannel.channelNumber);
                                    GLLib.freeMemory();
                                    soundchannel.commands.clear();
                                    soundchannel.currentCommand = null;
                                    soundchannel.player.reset();
                                }
                                break;

                            case 1: // '\001'
                                // Stop and pause wait until their fade has finished, when muted is
                                // cleared, before acting on the player.
                                if(!soundchannel.muted)
                                {
                                    soundchannel.log("Execute stop command");
                                    soundchannel.currentSound = -1;
                                    try
                                    {
                                        soundchannel.player.stop();
                                    }
                                    catch(Exception exception2)
                                    {
                                        GLLib.logException(exception2);
                                    }
                                    // reset() returns the player to its idle state so a later play
                                    // command can set a new source.
                                    soundchannel.player.reset();
                                    soundchannel.muted = false;
                                    soundchannel.disabled = false;
                                    soundchannel.completed = false;
                                    soundchannel.currentCommand = null;
                                }
                                break;

                            case 2: // '\002'
                                if(!soundchannel.muted)
                                {
                                    soundchannel.log((new StringBuilder("Execute pause command with sound ")).append(soundchannel.currentSound).toString());
                                    soundchannel.player.pause();
                                    // Marks the channel as paused; resumeAll looks for this flag.
                                    soundchannel.completed = true;
                                    soundchannel.muted = false;
                                    soundchannel.currentCommand = null;
                                }
                                break;

                            case 3: // '\003'
                                soundchannel.log((new StringBuilder("Execute resume command with sound ")).append(soundchannel.currentSound).toString());
                                soundchannel.applyVolume();
                                soundchannel.player.start();
                                soundchannel.completed = false;
                                soundchannel.currentCommand = null;
                                break;

                            // A volume change completes only once its fade has reached the target
                            // volume.
                            case 4: // '\004'
                                if(soundchannel.muted && soundchannel.pending != soundchannel.targetVolume)
                                    break;
                                soundchannel.muted = false;
                                soundchannel.applyVolume();
                                soundchannel.currentCommand = null;
                                break;
                            }
                        }
                        // With a zero fade the volume is applied at once. Otherwise the volume is
                        // interpolated by elapsed ms and pinned to the target once it reaches or
                        // passes it. Example: pending 80 with target 0 fades down, and a computed
                        // value of 0 or less ends the fade at 0.
                        if(soundchannel.muted)
                            if(soundchannel.fadeVolume == 0)
                            {
                                soundchannel.applyVolume();
                                soundchannel.muted = false;
                                soundchannel.log((new StringBuilder("Fade time is out. Set volume to ")).append(soundchannel.volume).toString());
                            } else
                            {
                                boolean fadingDown = soundchannel.pending >= soundchannel.targetVolume;
                                soundchannel.pauseTime = System.currentTimeMillis();
                                soundchannel.volume = GLLib.interpolate(soundchannel.pending, soundchannel.targetVolume, soundchannel.fadeVolume, (int)(soundchannel.pauseTime - soundchannel.playStart));
                                if(fadingDown && soundchannel.volume <= soundchannel.targetVolume || !fadingDown && soundchannel.volume >= soundchannel.targetVolume)
                                {
                                    soundchannel.volume = soundchannel.targetVolume;
                                    soundchannel.muted = false;
                                }
                                // Called every fade tick so the newly computed volume reaches the
                                // player together with the channel's pan.
                                soundchannel.setPan(soundchannel.pan);
                            }
                    }
                    // Any busy channel that is not paused keeps the worker from waiting.
                    if(!somePlaying && channels[i].isBusy() && !channels[i].completed)
                        somePlaying = true;
                }

            }
            catch(Exception exception)
            {
            	GLLib.logException(exception);
            }
            // With nothing playing, the worker waits on the thread monitor until resumeThread
            // notifies it; somePlaying is checked again inside the lock first.
            if(RenderConfig.useAutoReload && !somePlaying)
            {
                if(RenderConfig.useTextureCompression)
                    GLLib.debugLog((new StringBuilder("s_ThreadPause = ")).append(false).append(", s_isSomeSoundPlaying = ").append(somePlaying).toString(), "GLSound", 6);
                threadPaused = false;
                synchronized(thread)
                {
                    try
                    {
                        if(RenderConfig.useTextureCompression)
                            GLLib.debugLog("Pause thread", "GLSound", 6);
                        if(!somePlaying)
                            thread.wait();
                    }
                    catch(InterruptedException interruptedexception)
                    {
                    	GLLib.logException(interruptedexception);
                    }
                }
            }
            try
            {
                // This 10 ms sleep sets how often commands are polled and fades are stepped.
                Thread.sleep(10L);
            }
            catch(InterruptedException interruptedexception1)
            {
            	GLLib.logException(interruptedexception1);
            }
        }
        // Cleared when the loop ends after release, so a later init sees no worker and starts a
        // new one.
        thread = null;
    }

}
