/*
 * Plays one audio clip from a list row's player view, with a play/stop button and a progress bar
 * refreshed every 100 ms. Tapping while playing pauses and rewinds; otherwise a fresh MediaPlayer
 * is created and started, and the helper that played before, tracked in the static currentPlay, is
 * stopped. update rebinds a helper to a recycled row, file and position without stopping its
 * player; pos keeps the row position.
 */
package com.Belvonex.main.qBlox;

import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.Belvonex.main.FNApplication;
import com.Belvonex.main.R;
import com.Belvonex.main.utils.FNskin;

public class PlayHelper {

    private MediaPlayer mediaPlayer;
    private Uri file;
    private View playerView;
    private ProgressBar progressBar;
    private ImageView playPause;
    private int pos;
    /**
     * Bound to the constructing thread's Looper; the progress updates run on it.
     */
    private final Handler handler = new Handler();
    public static PlayHelper currentPlay;

    public PlayHelper(final Uri file, final View playerView, final int pos) {
        this.playerView = playerView;
        this.file = file;
        this.pos = pos;
        // A blank player until the first tap, when it is released and replaced.
        mediaPlayer = new MediaPlayer();
        init();
    }

    /**
     * Rebinds the views and click listener; update calls it again for a recycled row.
     */
    void init() {
        progressBar = (ProgressBar) playerView.findViewById(R.id.playerProgress);
        playPause = (ImageView) playerView.findViewById(R.id.playPause);
        playPause.getBackground().setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        playPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(0);
                    progressBar.setProgress(0);
                    playPause.setImageResource(R.drawable.play);
                } else {
                    // A new player is created for each play and replaces the previous one, which is
                    // released; a clip that cannot be prepared leaves the button as it is.
                    MediaPlayer created = MediaPlayer.create(FNApplication.getAppContext(), file);
                    if (created == null)
                        return;
                    mediaPlayer.release();
                    mediaPlayer = created;
                    // The bar's maximum is the clip length in milliseconds, matching
                    // getCurrentPosition's units.
                    progressBar.setMax(mediaPlayer.getDuration());
                    mediaPlayer.start();
                    playPause.setImageResource(R.drawable.stop);
                    startPlayProgressUpdater();
                    // only one clip plays at a time
                    if (currentPlay != null && currentPlay != PlayHelper.this)
                        currentPlay.stop();
                    currentPlay = PlayHelper.this;
                }
            }
        });
    }

    /**
     * Pauses and rewinds without changing the button icon.
     */
    private void stop() {
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
        progressBar.setProgress(0);
    }

    /**
     * Reschedules itself every 100 ms while playing, so a 3000 ms clip gets about 30 updates; once
     * playback ends it resets the button and the bar.
     */
    private void startPlayProgressUpdater() {
        progressBar.setProgress(mediaPlayer.getCurrentPosition());
        if (mediaPlayer.isPlaying()) {
            Runnable nextUpdate = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();
                }
            };
            handler.postDelayed(nextUpdate, 100);
        } else {
            mediaPlayer.pause();
            playPause.setImageResource(R.drawable.play);
            progressBar.setProgress(0);
        }
    }

    /**
     * False when there is no player.
     */
    public boolean isPlay() {
        if (mediaPlayer == null)
            return false;
        return mediaPlayer.isPlaying();
    }

    public int getPos() {
        return pos;
    }

    public void update(Uri file, View convertView, int position) {
        playerView = convertView;
        this.file = file;
        pos = position;
        init();
        // Keeps the new row's bar on the same scale as the clip already loaded.
        if (mediaPlayer != null)
            progressBar.setMax(mediaPlayer.getDuration());
    }
}
