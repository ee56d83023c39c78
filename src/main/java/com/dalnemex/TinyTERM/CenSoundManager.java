package com.dalnemex.tinyterm;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.te.TEDebug;

import java.util.HashMap;

/**
 * Sound effect management class.
 *
 * Provides access to raw resources kept as part of the APK.
 */
public class CenSoundManager {
    /**
     * All state is static, so every caller shares one pool until cleanup().
     */
    private static Context mContext;
    private static SoundPool mSoundPool = null;
    private static HashMap<CenSoundEffect, Integer> mAudioHandles = null;
    private static AudioManager mAudioManager = null;
    private static boolean mInitialized = false;

    /**
     * Initializes the sound manager in preparation for asynchronous loading of audio resources.
     *
     * cleanup() must be called to release resources associated with the media load.
     */
    public static void init(Context context) {
        // Repeated init calls are ignored until cleanup(), so the first context is the one kept.
        if (!mInitialized) {
            mContext = context;
            // At most two sounds play at once. The music stream is used, so the media volume
            // applies.
            mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            mAudioHandles = new HashMap<CenSoundEffect, Integer>();
            mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            mInitialized = true;
        }
    }

    /**
     * Requests loading of all sound resources that are packaged with this application.
     *
     * Requires that init() is first called.
     */
    public static void loadSounds() {
        if (!mInitialized) {
            TEDebug.trace(TEDebug.kTraceErrors,
                "Cannot perform operation on unitialized sound manager.");
            return;
        }

        // SoundPool.load returns at once and decodes in the background, so a play right after this
        // may be silent.
        mAudioHandles.put(CenSoundEffect.BEEP, mSoundPool.load(mContext, R.raw.beep, 1));
        mAudioHandles.put(CenSoundEffect.BUZZ, mSoundPool.load(mContext, R.raw.buzz, 1));
    }

    /**
     * Plays the requested audio file.
     *
     * Requires that init(), and audio load have been performed.
     */
    public static void playSound(CenSoundEffect soundEffect) {
        if (!mInitialized) {
            TEDebug.trace(TEDebug.kTraceErrors,
                "Cannot perform operation on unitialized sound manager.");
            return;
        }

        float vol = getVolume();
        // Requires that loadSounds() has stored a handle for this effect since the last init.
        int handle = mAudioHandles.get(soundEffect).intValue();

        // Same volume on both channels, priority 1, no loop, normal rate.
        mSoundPool.play(handle, vol, vol, 1, 0, 1.0f);
    }

    /**
     * Performs cleanup operation for the audio resources that have been kept.
     *
     * Also releases the resources from the sound pool.
     */
    public static void cleanup() {
        if (mInitialized) {
            mSoundPool.release();
            mSoundPool = null;
            // These handles belong to the released pool and cannot be used with a new one.
            mAudioHandles.clear();
            mContext = null;
            mInitialized = false;
        }
    }

    /**
     * Scales the current music volume to 0..1, e.g. 6 of 15 steps gives 0.4.
     */
    private static float getVolume() {
        float actualVolume, maxVolume;

        actualVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        return actualVolume / maxVolume;
    }
}
