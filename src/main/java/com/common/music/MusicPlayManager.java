/*
 * Plays one audio source from app assets, a local file or a URL through a single lazily created
 * MediaPlayer, optionally bounded by start and end times given in seconds. play or playSource pick
 * a loader by SourceType. Each loader resets the shared player, attaches the prepared, completion
 * and error listeners, sets the data source and prepares it, and the prepared listener seeks to
 * seekPosition. Loading does not start playback: playFromStart seeks and starts. pause, resume,
 * restart and stop update the paused and completed flags that checkProgress reads before reporting
 * to PlayListener. getInstance hands out a shared instance, and the static release tears it down.
 */
package com.common.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayManager {
    private static final String TAG = "MusicPlayManager";

    /**
     * Shared by getInstance. release clears it.
     */
    private static MusicPlayManager instance;

    /**
     * Selects the loader: ASSET opens a descriptor into the app's assets, LOCAL opens a file path,
     * and ONLINE streams a URL with asynchronous preparation.
     */
    public enum SourceType {
        ASSET,
        LOCAL,
        ONLINE,
    }
    private Context context = null;
    private ProgressHandler progressHandler = null;
    private Timer progressTimer = null;
    private MediaPlayer mediaPlayer = null;
    private PlayListener listener = null;

    /**
     * Start offset in milliseconds, used as the seek target by the prepared listener, restart and
     * playFromStart.
     */
    private int seekPosition;
    /**
     * End bound in milliseconds checked by checkProgress. playSource does not set it, so it keeps
     * the value from an earlier play or setEndTime call, or 0 initially.
     */
    private int endPosition;
    /**
     * Both channels start at half volume, and each loader reapplies the stored values after
     * setting up a new source.
     */
    private float leftVolume = 0.5f;
    private float rightVolume = 0.5f;
    /**
     * paused and completed only gate progress reports in checkProgress. play and playSource clear
     * both before loading.
     */
    private boolean paused = false;
    private boolean completed = false;

    @SuppressLint("HandlerLeak")
    private class ProgressHandler extends Handler {
        public static final int MSG_PROGRESS = 1;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PROGRESS) {
                checkProgress();
            }
        }
    }

    /**
     * Public, so an instance built here is separate from the shared one and is not reached by the
     * static release.
     */
    public MusicPlayManager(Context con) {
        context = con;
        progressHandler = new ProgressHandler();
    }

    /**
     * Prepares synchronously, so the volume is applied to an already prepared player. Any failure
     * ends in the catch, leaving the player in whatever state the failing step left it.
     */
    private void loadFromAsset(String assetPath) {
        MediaPlayer mediaPlayer = null;
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(assetPath);
            mediaPlayer = getPlayer();
            // reset returns a reused player to the idle state, which setDataSource requires.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor can be closed as soon as setDataSource returns, because the player
            // keeps its own reference to it.
            fd.close();
            attachPreparedListener(mediaPlayer);
            attachCompletionListener(mediaPlayer);
            attachErrorListener(mediaPlayer);
            mediaPlayer.prepare();
            mediaPlayer.setVolume(leftVolume, rightVolume);
        } catch (Exception e) {
            String msg = "MusicPlayManagererror: " + e.getMessage();
        }
    }

    private void loadFromLocal(String path) {
        MediaPlayer mediaPlayer = null;
        try {
            // A missing file is skipped without touching the player, so the previous source and
            // state stay in place.
            if (new File(path).exists()) {
                File f = new File(path);
                FileInputStream fileInputStream = new FileInputStream(f);
                mediaPlayer = getPlayer();
                mediaPlayer.reset();
                attachPreparedListener(mediaPlayer);
                attachCompletionListener(mediaPlayer);
                attachErrorListener(mediaPlayer);
                mediaPlayer.setDataSource(fileInputStream.getFD());
                fileInputStream.close();
                mediaPlayer.prepare();
                mediaPlayer.setVolume(leftVolume, rightVolume);
            }
        } catch (IllegalStateException e) {
            mediaPlayer.reset();
            String msg = "MusicPlayManagererror: " + e.getMessage();
        } catch (Exception e) {
            String msg = "MusicPlayManagererror: " + e.getMessage();
        }
    }

    /**
     * A null or empty path returns before the player is touched. Otherwise prepareAsync returns at
     * once, and seeking happens later in the prepared listener.
     */
    private void loadFromOnline(String path) {
        MediaPlayer mediaPlayer = null;
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            mediaPlayer = getPlayer();
            mediaPlayer.reset();
            attachPreparedListener(mediaPlayer);
            attachCompletionListener(mediaPlayer);
            attachErrorListener(mediaPlayer);
            // The stream type is set before prepareAsync, which it must precede to take effect.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
            mediaPlayer.setVolume(leftVolume, rightVolume);
        } catch (IllegalStateException e) {
            mediaPlayer = getPlayer();
            String msg = "MusicPlayManagererror: " + e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the player and the progress timer even if stop throws, and clears the singleton.
     */
    public static void release() {
        if (instance != null) {
            if (instance.mediaPlayer != null) {
                try {
                    instance.mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                instance.mediaPlayer.release();
                instance.mediaPlayer = null;
            }
            if (instance.progressTimer != null) {
                instance.progressTimer.cancel();
                instance.progressTimer = null;
            }
            instance = null;
        }
    }

    /**
     * Compares the current position with endPosition before looking at the flags, so passing the
     * end stops playback and fires onEnd even while paused or completed. Otherwise the position
     * goes to onProgress. For example, endTime 3.0 gives endPosition 3000, so a position of 3001
     * stops playback.
     */
    private void checkProgress() {
        if (mediaPlayer == null) {
            return;
        }
        int pos = mediaPlayer.getCurrentPosition();
        if (pos > endPosition) {
            // stop also marks completed and cancels the progress timer.
            stop();
            if (listener != null)
                listener.onEnd();
            return;
        }
        if (paused || completed) {
            return;
        }
        if (listener != null) {
            listener.onProgress(pos);
        }
    }

    /**
     * Creates the shared instance on first call; later calls return it and ignore their context
     * argument.
     */
    public static MusicPlayManager getInstance(Context context) {
        if (instance == null) {
            instance = new MusicPlayManager(context);
        }
        return instance;
    }

    /**
     * Stores a new player in the field on first use, so every loader reuses the same MediaPlayer
     * until releasePlayer or release clears it.
     */
    private MediaPlayer getPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }

    private void attachErrorListener(MediaPlayer thePlayer) {
        if (thePlayer != null) {
            thePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                    // Resets the manager's current player rather than the callback argument.
                    // Returning true marks the error handled, so MediaPlayer does not follow it
                    // with onCompletion.
                    mediaPlayer.reset();
                    return true;
                }
            });
        }
    }

    private void attachCompletionListener(MediaPlayer thePlayer) {
        if (thePlayer != null) {
            thePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Setting completed stops further onProgress reports from checkProgress.
                    completed = true;
                    if (listener != null)
                        listener.onCompletion2();
                }
            });
        }
    }

    private void attachPreparedListener(MediaPlayer thePlayer) {
        if (thePlayer != null) {
            thePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer arg0) {
                    // The field is null if the player was released before an asynchronous prepare
                    // finished.
                    if (mediaPlayer == null)
                        return;
                    // Only seeks; starting is left to playFromStart.
                    mediaPlayer.seekTo(seekPosition);
                }
            });
        }
    }

    /**
     * Once stopped, MediaPlayer must be prepared again before it can start. A new play or
     * playSource call does this through the loaders.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            completed = true;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    public float getVolume() {
        if (mediaPlayer != null) {
            // Returns the stored average rather than querying the player, and 0 when no player
            // exists.
            return (leftVolume + rightVolume) / 2;
        }
        return 0;
    }

    /**
     * Seconds are scaled to milliseconds before the cast to int, so 2.7 becomes 2700 ms.
     */
    public void play(String path, SourceType sourceType, double startTime, double endTime) {
        seekPosition = (int)(startTime * 1000);
        endPosition = (int)(endTime * 1000);

        completed = false;
        paused = false;
        if (sourceType == SourceType.ASSET) {
            loadFromAsset(path);
        } else if (sourceType == SourceType.LOCAL) {
            loadFromLocal(path);
        } else if (sourceType == SourceType.ONLINE) {
            loadFromOnline(path);
        }
    }

    /**
     * paused is set only if the player was actually playing, so resume does nothing after pausing
     * an idle player.
     */
    public void pause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                paused = true;
            }
        }
    }

    /**
     * Same as play, except that the previous seekPosition and endPosition are kept.
     */
    public void playSource(String path, SourceType sourceType) {
        completed = false;
        paused = false;
        if (sourceType == SourceType.ASSET) {
            loadFromAsset(path);
        } else if (sourceType == SourceType.LOCAL) {
            loadFromLocal(path);
        } else if (sourceType == SourceType.ONLINE) {
            loadFromOnline(path);
        }
    }

    /**
     * The per-instance counterpart of release: it keeps the manager usable, and the next load
     * creates a fresh player through getPlayer.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Acts only after pause set the flag, so it never starts a player that was merely loaded or
     * stopped.
     */
    public void resume() {
        if (mediaPlayer != null) {
            if (paused) {
                mediaPlayer.start();
                completed = false;
                paused = false;
            }
        }
    }

    /**
     * Acts only while playing. It stops, re-prepares synchronously, seeks to the start offset and
     * starts again. Exceptions leave the player stopped and the flags unchanged.
     */
    public void restart() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                try {
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(seekPosition);
                    mediaPlayer.start();

                    completed = false;
                    paused = false;
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * The stored value is also applied by the loaders to later sources.
     */
    public void setVolume(float v) {
        leftVolume = rightVolume = v;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public void setListener(PlayListener listener) {
        this.listener = listener;
    }

    public void setEndTime(double time) {
        // Seconds are scaled to milliseconds before the cast to int: 1.5 becomes 1500 ms.
        this.endPosition = (int)(time * 1000);
    }

    /**
     * Acts only when not already playing. If seekTo or start throws, it returns before any timer
     * is created. The timer is created once and kept until stop, releasePlayer or release cancels
     * it.
     */
    public void playFromStart() {
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.seekTo(seekPosition);
                    mediaPlayer.start();
                    completed = false;
                    paused = false;
                } catch (Exception e) {
                    return;
                }
                if (progressTimer == null) {
                    progressTimer = new Timer();
                    progressTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // no progress updates are posted from this timer
                        }
                    }, 0, 1000);
                }
            }
        }
    }

    /**
     * onProgress gets the position in milliseconds, onEnd fires when checkProgress passes
     * endPosition, and onCompletion2 fires when the media reaches its natural end.
     */
    public interface PlayListener {
        void onProgress(int pos);
        void onEnd();
        void onCompletion2();
    }
}
