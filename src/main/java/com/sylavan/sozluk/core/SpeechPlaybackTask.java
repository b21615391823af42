/*
 * Streams one speech clip for a button through a new MediaPlayer. It pulses and locks the button,
 * wires the prepared, completion and error listeners, and posts a ten-second timeout before
 * preparing asynchronously. The completion and error listeners set a shared AtomicBoolean that the
 * timeout checks, so the timeout only cleans up when neither listener has run. A failure during
 * setup is handled here directly by the catch blocks.
 */
package com.sylavan.sozluk.core;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sylavan.sozluk.R;
import com.sylavan.sozluk.models.SpeechInfo;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class SpeechPlaybackTask implements Runnable {
    public final FloatingActionButton button;
    public final SpeechInfo info;
    public final TextToSpeechHelper helper;

    public SpeechPlaybackTask(
            final TextToSpeechHelper helper,
            FloatingActionButton button,
            SpeechInfo info) {
        this.helper = helper;
        this.button = button;
        this.info = info;
    }

    @Override
    public void run() {
        button.startAnimation(helper.animationSet);
        // Stays unclickable until completion, an error (also one before playback starts) or a
        // timeout restores it, so a second playback cannot start on the same button.
        button.setClickable(false);
        final MediaPlayer player = new MediaPlayer();
        // Each playback gets a fresh flag, so the timeout from an earlier click only reads its own
        // playback's state.
        final AtomicBoolean completed = new AtomicBoolean();
        completed.set(false);
        try {
            // Playback begins only from this callback, once asynchronous preparation has finished.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            player.setOnCompletionListener(new PlaybackCompletionListener(this, completed));
            player.setOnErrorListener(new PlaybackErrorListener(this, completed));
            // AudioAttributes came with API 21; older versions fall back to the music stream type.
            if (Build.VERSION.SDK_INT >= 21) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                player.setAudioAttributes(audioAttributes);
            } else {
                //noinspection deprecation
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // The URL comes from SpeechInfo; setDataSource can throw IOException,
            // IllegalArgumentException, SecurityException or IllegalStateException, and each is
            // caught below with its own code.
            player.setDataSource(info.getSpeechUrl());
            Activity activity = (Activity) helper.context;
            // The timeout is scheduled before prepareAsync, so the ten seconds cover preparation
            // as well as playback.
            activity.runOnUiThread(new PlaybackTimeoutRunnable(this, completed, player));
            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            player.release();
            giveButtonBack();
            Toast.makeText(helper.context,
                    "ERRLSN03: " + helper.context.getString(R.string.cannot_proceed_please_try_again_later),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (SecurityException e) {
            player.release();
            giveButtonBack();
            Toast.makeText(helper.context,
                    "ERRLSN04: " + helper.context.getString(R.string.cannot_proceed_please_try_again_later),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (IllegalStateException e) {
            player.release();
            giveButtonBack();
            Toast.makeText(helper.context,
                    "ERRLSN05: " + helper.context.getString(R.string.cannot_proceed_please_try_again_later),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (IOException e) {
            player.release();
            giveButtonBack();
            Toast.makeText(helper.context,
                    "ERRLSN06: " + helper.context.getString(R.string.cannot_proceed_please_try_again_later),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            player.release();
            giveButtonBack();
            Toast.makeText(helper.context,
                    "ERRLSN07: " + helper.context.getString(R.string.cannot_proceed_please_try_again_later),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Playback never started, so no listener or timeout will restore the button: stop its pulse
     * and make it clickable again here.
     */
    private void giveButtonBack() {
        button.clearAnimation();
        button.setClickable(true);
    }
}
