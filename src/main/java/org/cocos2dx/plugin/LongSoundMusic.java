/*
 * Plays one long audio track at a time through a single MediaPlayer, loaded from an absolute file
 * path or from the app's assets. mCurrentPath tracks which source the player holds. Preload and
 * play create a new player only when the path changes, releasing the old one, and otherwise reuse
 * it. Play and rewind both restart from the beginning by stopping, preparing again and seeking to
 * zero. mPaused records a pause made here so that resume acts only after one, and end releases the
 * player and clears this state so the next play starts fresh.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;

public class LongSoundMusic {
    private static final String TAG = LongSoundMusic.class.getSimpleName();

    // ===========================================================
    // Fields
    // ===========================================================

    private final Context mContext;

    private MediaPlayer mBackgroundMediaPlayer;
    /**
     * True only between a successful pause and the next play, stop, rewind, resume or end; resume
     * checks it, so a stopped track is not restarted by resume.
     */
    private boolean mPaused;
    /**
     * Left and right are always given the same value, so their average in getBackgroundVolume
     * equals the last volume set.
     */
    private float mLeftVolume;
    private float mRightVolume;
    private String mCurrentPath;

    // ===========================================================
    // Constructors
    // ===========================================================

    public LongSoundMusic(final Context context, final float volume) {
        this.mContext = context;
        // The volume is stored as given here; only setBackgroundVolume clamps it to 0..1.
        // createMediaplayer applies these fields to each new player.
        this.mLeftVolume = volume;
        this.mRightVolume = volume;
        this.initData();
    }

    public void preloadBackgroundMusic(final String pPath) {
        if (this.mCurrentPath == null || !this.mCurrentPath.equals(pPath)) {
            if (this.mBackgroundMediaPlayer != null) {
                this.mBackgroundMediaPlayer.release();
            }
            // mCurrentPath is set even when creation returned null, so only a different path
            // creates a new player; playBackgroundMusic then logs the null player.
            this.mBackgroundMediaPlayer = this.createMediaplayer(pPath);
            this.mCurrentPath = pPath;
        }
    }

    public void playBackgroundMusic(final String pPath, final boolean isLoop) {
        if (this.mCurrentPath == null) {
            // Nothing loaded yet, create a new one.
            this.mBackgroundMediaPlayer = this.createMediaplayer(pPath);
            this.mCurrentPath = pPath;
        } else {
            if (!this.mCurrentPath.equals(pPath)) {
                if (this.mBackgroundMediaPlayer != null) {
                    this.mBackgroundMediaPlayer.release();
                }
                this.mBackgroundMediaPlayer = this.createMediaplayer(pPath);
                this.mCurrentPath = pPath;
            }
        }

        if (this.mBackgroundMediaPlayer == null) {
            Log.e(TAG, "playBackgroundMusic: background media player is null");
        } else {
            // if the music is playing or paused, we just stop it.
            this.mBackgroundMediaPlayer.stop();

            this.mBackgroundMediaPlayer.setLooping(isLoop);

            // A stopped MediaPlayer must be prepared again before start, even though
            // createMediaplayer already prepared it; seekTo(0) makes a reused player begin at the
            // start rather than where it stopped.
            try {
                this.mBackgroundMediaPlayer.prepare();
                this.mBackgroundMediaPlayer.seekTo(0);
                this.mBackgroundMediaPlayer.start();
                this.mPaused = false;
            } catch (final Exception e) {
                // Any failure in prepare, seek or start is only logged, and mPaused keeps its
                // previous value.
                Log.e(TAG, "playBackgroundMusic: error state");
            }
        }
    }

    public void stopBackgroundMusic() {
        if (this.mBackgroundMediaPlayer != null) {
            this.mBackgroundMediaPlayer.stop();
            this.mPaused = false;
        }
    }

    public void pauseBackgroundMusic() {
        // Pausing only a playing player means mPaused stays false after a stop, so stop followed
        // by resume leaves the track silent.
        if (this.mBackgroundMediaPlayer != null && this.mBackgroundMediaPlayer.isPlaying()) {
            this.mBackgroundMediaPlayer.pause();
            this.mPaused = true;
        }
    }

    public void resumeBackgroundMusic() {
        if (this.mBackgroundMediaPlayer != null && this.mPaused) {
            this.mBackgroundMediaPlayer.start();
            this.mPaused = false;
        }
    }

    public void rewindBackgroundMusic() {
        if (this.mBackgroundMediaPlayer != null) {
            // Same stop, prepare and seek sequence as play, so rewinding also restarts a paused or
            // stopped track.
            this.mBackgroundMediaPlayer.stop();

            try {
                this.mBackgroundMediaPlayer.prepare();
                this.mBackgroundMediaPlayer.seekTo(0);
                this.mBackgroundMediaPlayer.start();
                this.mPaused = false;
            } catch (final Exception e) {
                Log.e(TAG, "rewindBackgroundMusic: error state");
            }
        }
    }

    public boolean isBackgroundMusicPlaying() {
        return this.mBackgroundMediaPlayer == null ? false : this
                .mBackgroundMediaPlayer.isPlaying();
    }

    public void end() {
        if (this.mBackgroundMediaPlayer != null) {
            this.mBackgroundMediaPlayer.release();
        }
        // Resetting through initData makes the next play create a new player; the volume fields
        // are kept.
        this.initData();
    }

    public float getBackgroundVolume() {
        // With no player this reports 0.0, although the stored volume is still applied to the next
        // player created.
        if (this.mBackgroundMediaPlayer != null) {
            return (this.mLeftVolume + this.mRightVolume) / 2;
        } else {
            return 0.0f;
        }
    }

    public void setBackgroundVolume(float value) {
        // Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0. The value is stored even
        // without a player so that createMediaplayer applies it later.
        if (value < 0.0f) {
            value = 0.0f;
        }

        if (value > 1.0f) {
            value = 1.0f;
        }

        this.mRightVolume = value;
        this.mLeftVolume = value;

        if (this.mBackgroundMediaPlayer != null) {
            this.mBackgroundMediaPlayer.setVolume(mLeftVolume, mRightVolume);
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private void initData() {
        this.mBackgroundMediaPlayer = null;
        this.mPaused = false;
        this.mCurrentPath = null;
    }

    /**
     * Returns a prepared player set to the current volume, or null after releasing it when any
     * step throws, such as a missing file or asset; callers check for null.
     */
    private MediaPlayer createMediaplayer(final String path) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            // absolute paths are read from the file system, others from the assets
            if (path.startsWith("/")) {
                final FileInputStream fis = new FileInputStream(path);
                mediaPlayer.setDataSource(fis.getFD());
                // The platform's MediaPlayer allows the descriptor to be closed once setDataSource
                // has returned.
                fis.close();
            } else {
                // An asset descriptor points into the package file, so its start offset and length
                // pick out just this entry.
                final AssetFileDescriptor assetFileDescritor = this.mContext.getAssets()
                        .openFd(path);
                mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(),
                        assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
                assetFileDescritor.close();
            }

            mediaPlayer.prepare();

            mediaPlayer.setVolume(this.mLeftVolume, this.mRightVolume);
        } catch (final Exception e) {
            mediaPlayer.release();
            mediaPlayer = null;
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
        return mediaPlayer;
    }
}
