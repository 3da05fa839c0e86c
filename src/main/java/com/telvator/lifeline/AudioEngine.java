package com.telvator.lifeline;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.telvator.lifeline.data.StoryData;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the short sound effects through a SoundPool and the looping music through one MediaPlayer.
 */
public class AudioEngine {

    /**
     * Created on first request and kept for the process. AppTestBase clears this field by
     * reflection under this exact name, so renaming it breaks the tests.
     */
    private static AudioEngine sSharedInstance;

    /** Never null: an idle player until music is first played. */
    public MediaPlayer mMediaPlayer = new MediaPlayer();
    private int mMusicId;
    /**
     * Plays up to five effects at once on the music stream. Tests read this pool through its
     * shadow.
     */
    final SoundPool mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    /**
     * Maps a raw resource id to the sound id the pool returned for it.
     */
    private final Map<Integer, Integer> mSoundIds = new HashMap<>();

    public static AudioEngine sharedInstance(Context context) {
        if (sSharedInstance == null) {
            sSharedInstance = new AudioEngine();
        }
        return sSharedInstance;
    }

    /** Loads an effect once; later calls for the same raw id do nothing. */
    public void loadSound(Context context, int rawId) {
        if (!mSoundIds.containsKey(rawId)) {
            mSoundIds.put(rawId, mSoundPool.load(context, rawId, 1));
        }
    }

    /** Plays a loaded effect, only while the player has sound effects on. */
    public void playSound(int rawId, Context context) {
        Integer soundId = mSoundIds.get(rawId);
        if (soundId != null && StoryData.getInstance(context).getSoundState()) {
            mSoundPool.play(soundId, 1, 1, 1, 0, 1);
        }
    }

    /** Starts the looping music, or resumes it where it was paused. */
    public void playMusic(Context context, int rawId) {
        // A new player is built only when the track changes. Asking for the same id resumes the
        // current player.
        if (mMusicId != rawId) {
            MediaPlayer player = MediaPlayer.create(context, rawId);
            // If creation fails, the old player and mMusicId stay as they were, so the next call
            // tries again.
            if (player == null) {
                return;
            }
            // The old player is released only once its replacement exists.
            mMediaPlayer.release();
            mMediaPlayer = player;
            mMediaPlayer.setLooping(true);
            mMusicId = rawId;
        }
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    /** Pauses the music; a pause the player asks for (byUser) and one the app makes are alike. */
    public void pauseMusic(Context context, boolean byUser) {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }
}
