/*
 * Handles a player error much as completion does: it marks the shared flag, restores or hides the
 * button, and releases the player. It also warns the user, except when the media server died.
 */
package com.sylavan.sozluk.core;

import android.media.MediaPlayer;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.sylavan.sozluk.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final SpeechPlaybackTask task;

    public final AtomicBoolean completed;

    public PlaybackErrorListener(SpeechPlaybackTask task, AtomicBoolean completed) {
        this.task = task;
        this.completed = completed;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        completed.set(true);
        task.button.clearAnimation();
        task.button.setClickable(true);
        task.button.invalidate();
        // Hides the button when speech has been switched off; otherwise it replays the open
        // animation so the button reappears.
        if (!task.helper.getSpeechCanBeUsed()) {
            task.button.hide();
        } else {
            task.button.startAnimation(AnimationUtils.loadAnimation(task.helper.context, R.anim.fab_open));
        }
        mediaPlayer.release();
        // A server-died error gets no toast; any other error code shows the ERRLSN01 message.
        if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Toast.makeText(task.helper.context,
                    "ERRLSN01: " + task.helper.context.getString(R.string.cannot_proceed_please_try_again_later),
                    Toast.LENGTH_SHORT).show();
        }
        return false;
    }
}
