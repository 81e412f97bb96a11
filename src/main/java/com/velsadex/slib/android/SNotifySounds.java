/*
 * Plays five short notification sounds through one lazily created, shared SoundPool. load() builds
 * the pool once and loads every raw resource, recording each sample id at the index of its
 * SOUND_ID_ constant. play() looks that id up, and stop() halts only the stream that the latest
 * play() started. After release() frees the pool, load() must run again before play() makes any
 * sound.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.velsadex.slib.R;

public class SNotifySounds {
    private static final String TAG = "SNotifySounds";
    private static final boolean DEBUG = false;

    private static SNotifySounds sNotifySounds;

    /**
     * Each SOUND_ID_ value is an index into NOTIFY_SOUNDS, so the order of both must match.
     * SOUND_ID_MAX equals the count, 5.
     */
    public static final int SOUND_ID_ADORABLE = 0;
    public static final int SOUND_ID_CRASH = 1;
    public static final int SOUND_ID_ICE = 2;
    public static final int SOUND_ID_FRESH = 3;
    public static final int SOUND_ID_DING = 4;
    public static final int SOUND_ID_MAX = 5;

    private static final int[] NOTIFY_SOUNDS = {
        R.raw.adorable,
        R.raw.crash,
        R.raw.ice,
        R.raw.fresh,
        R.raw.ding
    };

    /**
     * SoundPool sample ids, indexed like NOTIFY_SOUNDS.
     */
    private final int[] mArrSoundId = new int[NOTIFY_SOUNDS.length];
    private SoundPool mSoundPool;
    private int mPlayingStreamId;

    private SNotifySounds() {

    }

    public static SNotifySounds getInstance() {
        if (sNotifySounds == null) {
            sNotifySounds = new SNotifySounds();
        }
        return sNotifySounds;
    }

    public void load(Context ctx) {
        // Runs only while there is no pool, so repeated calls do not load the sounds twice.
        if (mSoundPool == null) {
            if (SBuild.isLollipop()) {
                AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
                SoundPool.Builder builder = new SoundPool.Builder();
                // One stream per sound, so all five can play at once.
                builder.setMaxStreams(NOTIFY_SOUNDS.length).setAudioAttributes(audioAttrib);
                mSoundPool = builder.build();
            } else {
                //noinspection deprecation
                mSoundPool = newSoundPoolBeforeL(NOTIFY_SOUNDS.length);
            }

            int i = 0;
            for (int r : NOTIFY_SOUNDS) {
                mArrSoundId[i] = mSoundPool.load(ctx, r, 1);
                i++;
            }

            mSoundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
            });
        }
    }

    @SuppressWarnings("deprecation")
    private static SoundPool newSoundPoolBeforeL(int maxStreams) {
        return new SoundPool(maxStreams, AudioManager.STREAM_NOTIFICATION, 0);
    }

    public void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    public void play(int id) {
        play(id, 1);
    }

    /**
     * Ids outside 0 to 4 are ignored, as are calls before load() or after release(). The volume
     * applies to both channels, and the sound plays once at normal rate with priority 0.
     */
    public void play(int id, float volume) {
        if (id < 0 || id >= NOTIFY_SOUNDS.length) {
            return;
        }
        if (mSoundPool == null) {
            return;
        }
        mPlayingStreamId = mSoundPool.play(mArrSoundId[id], volume, volume,
            0, 0, 1f);
    }

    /**
     * Only the latest stream is stopped; an earlier sound still playing is left to finish.
     */
    public void stop() {
        if (mSoundPool == null) return;

        mSoundPool.stop(mPlayingStreamId);
    }

    private static void log(String s) {
    }
}
