/*
 * Plays a looping, muted raw-resource video on the view's own SurfaceTexture. setRawData loads the
 * source, play() records the wish to play, and the surface callbacks supply the Surface.
 * startIfReady prepares and starts the player only once all three are present, so these calls may
 * come in any order. stop() and the destruction of the surface release the player, and setRawData
 * must run again before play() can show anything.
 */
package com.velritia.collage.promote;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays a raw-resource video, muted and looping, inside the view (home header, paywall, promote
 * dialog). Playback waits for the view's surface, so play() may come before the view is shown.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private MediaPlayer mediaPlayer;
    private Surface surface;
    /**
     * True between setRawData and stop; it keeps startIfReady from preparing a player that has no
     * data source.
     */
    private boolean hasSource;
    private boolean playRequested;
    /**
     * Set from the prepareAsync call until stop or a new setRawData, so a second play() or surface
     * callback does not prepare the same player twice.
     */
    private boolean preparing;

    public TextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Sets the video; whatever played before is stopped.
     */
    public void setRawData(int rawRes) throws IOException {
        AssetFileDescriptor afd = getResources().openRawResourceFd(rawRes);
        if (afd == null) {
            throw new IOException("raw resource cannot be opened: " + rawRes);
        }
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                // A reused player needs reset() to return to the idle state, the state in which
                // setDataSource is allowed.
                mediaPlayer.reset();
            }
            // The reset player is no longer prepared, so the flag is cleared and startIfReady may
            // prepare it again; setRawData itself starts nothing, and play() or a new surface
            // does.
            preparing = false;
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            hasSource = true;
        } finally {
            // The descriptor is closed right after setDataSource, and also when that call throws.
            afd.close();
        }
    }

    /**
     * Starts the video set with setRawData, now or as soon as the surface exists.
     */
    public void play() {
        playRequested = true;
        startIfReady();
    }

    public void stop() {
        playRequested = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        hasSource = false;
        preparing = false;
    }

    private void startIfReady() {
        if (!playRequested || !hasSource || surface == null || mediaPlayer == null || preparing) {
            return;
        }
        // Set before prepareAsync so that any call arriving while the player prepares returns
        // early.
        preparing = true;
        final MediaPlayer player = mediaPlayer;
        player.setSurface(surface);
        player.setLooping(true);
        player.setVolume(0f, 0f);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Skips starting a player that stop() released, or whose play request was
                // withdrawn, while it was preparing.
                if (mp == mediaPlayer && playRequested) {
                    mp.start();
                }
            }
        });
        try {
            player.prepareAsync();
        } catch (IllegalStateException e) {
            preparing = false;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        startIfReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Without a surface the player cannot render, so it is released; a new setRawData and play
        // are needed once a new surface arrives.
        stop();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true leaves the release of the SurfaceTexture to the TextureView.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
