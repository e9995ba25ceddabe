/*
 * Manages one MediaPlayer that plays a clip between start and end positions in milliseconds, with
 * optional looping, for asset, local-file and URL sources; TEMPLATE is treated as a local file.
 * setPlaySource builds or reuses a player through createPlayer, releases the old player if a
 * different one (or null) came back, and stores the result. The prepared listener then seeks,
 * starts playback and, for ONLINE and LOCAL sources, starts a one-second timer whose handler
 * message runs checkProgress. checkProgress restarts from seekPosition once the position passes
 * endPosition. getInstance shares one instance, and the static release tears it down.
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

public class ProduceMusicPlayManager {
    private static final String TAG = "ProduceMusicPlayManager";
    private static ProduceMusicPlayManager instance;
    private Context context;
    /**
     * Both bounds are stored in milliseconds exactly as setPlaySource receives them, without
     * scaling.
     */
    private int seekPosition;
    private int endPosition;

    public enum ProduceSourceType {
        ASSET,
        LOCAL,
        ONLINE,
        TEMPLATE
    }
    /**
     * Set by setPlaySource. It decides whether the prepared listener starts the timer and whether
     * checkProgress acts at all.
     */
    private ProduceSourceType sourceType;
    private Timer progressTimer = null;
    private ProduceProgressHandler progressHandler = null;
    /**
     * resetState sets both channels to 0.5, and each create method applies the stored values after
     * preparing.
     */
    private float leftVolume;
    private float rightVolume;
    private MediaPlayer mediaPlayer;
    /**
     * Set only when pause stops a playing player. While true, checkProgress does not restart the
     * range.
     */
    private boolean paused;

    @SuppressLint("HandlerLeak")
    private class ProduceProgressHandler extends Handler {
        public static final int MSG_PROGRESS = 1;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PROGRESS) {
                checkProgress();
            }
        }
    }

    /**
     * Private, so instances come only from getInstance. resetState supplies the default volume and
     * a null player.
     */
    private ProduceMusicPlayManager(Context context) {
        this.context = context;
        progressHandler = new ProduceProgressHandler();
        resetState();
    }

    /**
     * A null or unmatched sourceType returns null. setPlaySource stores that null and releases the
     * previous player.
     */
    private MediaPlayer createPlayer(ProduceSourceType sourceType, String source) {
        MediaPlayer player = null;
        if (sourceType == ProduceSourceType.ASSET) {
            player = createAssetPlayer(source);
        } else if (sourceType == ProduceSourceType.LOCAL || sourceType == ProduceSourceType.TEMPLATE) {
            player = createLocalPlayer(source);
        } else if (sourceType == ProduceSourceType.ONLINE) {
            player = createOnlinePlayer(source);
        }
        return player;
    }

    /**
     * On failure it returns null. A freshly made player is released here, while the shared one is
     * released by setPlaySource once it sees the null result.
     */
    private MediaPlayer createAssetPlayer(String assetPath) {
        MediaPlayer player = null;
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(assetPath);
            player = obtainPlayer();
            player.reset();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            attachPreparedListener(player);
            attachErrorListener(player);
            player.prepare();
            player.setVolume(leftVolume, rightVolume);
        } catch (Exception e) {
            // Only a player newly made by obtainPlayer is released here, so the field never points
            // at a released player.
            if (player != null && player != mediaPlayer) player.release();
            player = null;
            String msg = "ProduceMusicPlayManagererror: " + e.getMessage();
        }
        return player;
    }

    private MediaPlayer createLocalPlayer(String path) {
        MediaPlayer player = null;
        try {
            // A missing file returns null without an exception, which still makes setPlaySource
            // release the current player.
            if (new File(path).exists()) {
                File f = new File(path);
                FileInputStream fileInputStream = new FileInputStream(f);
                player = obtainPlayer();
                player.reset();
                attachPreparedListener(player);
                attachErrorListener(player);
                player.setDataSource(fileInputStream.getFD());
                // Closing the stream right after setDataSource is allowed because the player holds
                // its own reference to the descriptor.
                fileInputStream.close();
                player.prepare();
                player.setVolume(leftVolume, rightVolume);
            }
        } catch (IllegalStateException e) {
            player.reset();
            if (player != mediaPlayer) player.release();
            player = null;
            String msg = "ProduceMusicPlayManagererror: " + e.getMessage();
        } catch (Exception e) {
            if (player != null && player != mediaPlayer) player.release();
            player = null;
            String msg = "ProduceMusicPlayManagererror: " + e.getMessage();
        }
        return player;
    }

    /**
     * An empty path returns null. Otherwise prepareAsync returns before the stream is ready, and
     * the prepared listener starts playback later.
     */
    private MediaPlayer createOnlinePlayer(String path) {
        MediaPlayer player = null;
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            player = obtainPlayer();
            player.reset();
            attachPreparedListener(player);
            attachErrorListener(player);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(path);
            player.prepareAsync();
            player.setVolume(leftVolume, rightVolume);
        } catch (IllegalStateException e) {
            if (player != mediaPlayer) player.release();
            player = null;
            String msg = "ProduceMusicPlayManagererror: " + e.getMessage();
        } catch (IOException e) {
            if (player != mediaPlayer) player.release();
            player = null;
            e.printStackTrace();
        }
        return player;
    }

    /**
     * Any exception from stop is caught so that release and timer cancellation still run. Clearing
     * the instance makes the next getInstance build a fresh manager.
     */
    public static void release() {
        if (instance != null) {
            if (instance.mediaPlayer != null) {
                try {
                    instance.mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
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
     * Only ONLINE and LOCAL sources are checked. For example, with endTime 5000, a position of
     * 5200 while playing triggers restart, which re-prepares, seeks to seekPosition and starts
     * again.
     */
    private void checkProgress() {
        if (sourceType == ProduceSourceType.ONLINE || sourceType == ProduceSourceType.LOCAL) {
            if (mediaPlayer == null) {
                return;
            }
            if (!paused) {
                if (mediaPlayer.isPlaying()) {
                    int cerrentPosition = mediaPlayer.getCurrentPosition();
                    String message = "currentPosition: " + cerrentPosition;
                    if (cerrentPosition > endPosition) {
                        restart();
                    }
                }
            }
        }
    }

    /**
     * Does not store the new player; setPlaySource assigns the field after the create method
     * returns.
     */
    private MediaPlayer obtainPlayer() {
        return mediaPlayer == null ? new MediaPlayer() : mediaPlayer;
    }

    public static ProduceMusicPlayManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProduceMusicPlayManager(context);
        }
        return instance;
    }

    /**
     * Restores half volume and clears the player and paused flag. The timer, source type and range
     * are left as they are.
     */
    private void resetState() {
        leftVolume = rightVolume = 0.5f;
        mediaPlayer = null;
        paused = false;
    }

    /**
     * Returning true keeps MediaPlayer from following the error with onCompletion, so a reset player
     * is not started again when looping is on.
     */
    private void attachErrorListener(MediaPlayer thePlayer) {
        if (thePlayer != null) {
            thePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.reset();
                    return true;
                }
            });
        }
    }

    /**
     * Attached only when setPlaySource is asked to loop. It starts the current player again, and
     * starting from the completed state begins at the start of the media rather than at
     * seekPosition.
     */
    private void attachCompletionListener(MediaPlayer thePlayer) {
        if (thePlayer != null) {
            thePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (ProduceMusicPlayManager.this.mediaPlayer != null) {
                        ProduceMusicPlayManager.this.mediaPlayer.start();
                    }
                }
            });
        }
    }

    private void attachPreparedListener(MediaPlayer thePlayer) {
        if (thePlayer != null) {
            thePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The field is null if releasePlayer or a failed setPlaySource ran before an
                    // asynchronous prepare finished.
                    if (ProduceMusicPlayManager.this.mediaPlayer == null)
                        return;

                    ProduceMusicPlayManager.this.mediaPlayer.seekTo(seekPosition);
                    ProduceMusicPlayManager.this.mediaPlayer.start();
                    if (sourceType == ProduceSourceType.ONLINE || sourceType == ProduceSourceType.LOCAL) {
                        // The timer is created once. ASSET and TEMPLATE sources get none, so their
                        // end position is never checked.
                        if (progressTimer == null) {
                            progressTimer = new Timer();
                            progressTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Hands the check from the timer thread to the handler's
                                    // thread, where checkProgress reads and restarts the player.
                                    progressHandler.sendEmptyMessage(1);
                                }
                            }, 0, 1000);
                        }
                    }
                }
            });
        }
    }

    /**
     * Stops a player that is playing or paused and clears paused. The timer keeps running, but
     * checkProgress only acts while the player is playing.
     */
    public void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                paused = false;
            } else if (paused) {
                mediaPlayer.stop();
                paused = false;
            }
        }
    }

    public float getVolume() {
        if (mediaPlayer != null) {
            return (leftVolume + rightVolume) / 2;
        }
        return 0;
    }

    /**
     * paused is set only when the player was playing, so a later resume does nothing otherwise.
     */
    public void pause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                paused = true;
            }
        }
    }

    public void setPlaySource(String source, boolean isLoop, ProduceSourceType sourceType, int startTime, int endTime) {
        seekPosition = startTime;
        endPosition = endTime;
        this.sourceType = sourceType;
        MediaPlayer player = createPlayer(sourceType, source);
        // The old player is released only when a different player or null came back, so a reused
        // player is never released under itself.
        if (mediaPlayer != null && player != mediaPlayer) {
            mediaPlayer.release();
        }
        mediaPlayer = player;
        if (isLoop) {
            attachCompletionListener(mediaPlayer);
        }
    }
    public void resume() {
        // Restarts only a player paused through pause, not one that was stopped.
        if (mediaPlayer != null && paused) {
            mediaPlayer.start();
            paused = false;
        }
    }
    /**
     * Acts only while playing. Exceptions from prepare, seekTo or start are logged.
     */
    public void restart() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                try {
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(seekPosition);
                    mediaPlayer.start();
                    paused = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public void setVolume(float v) {
        // The stored value is also applied by the create methods to later sources.
        leftVolume = rightVolume = v;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }
    /**
     * The singleton stays alive. resetState drops the player reference, so hasPlayer turns false
     * until the next setPlaySource.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        resetState();
    }
    public boolean hasPlayer() {
        // Also false after setPlaySource failed to create a player.
        return mediaPlayer != null;
    }
    public void setMuted(boolean isMuted) {
        if (isMuted) {
            setVolume(0f);
        } else {
            // Unmuting always restores 0.5 rather than the volume set before muting.
            setVolume(0.5f);
        }
    }
}
