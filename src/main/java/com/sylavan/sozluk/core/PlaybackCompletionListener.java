/*
 * Restores the speech button once playback reaches its end. It shares a completed flag with the
 * error listener and the timeout check, so the later timeout sees playback as done and skips its
 * own cleanup.
 */
package com.sylavan.sozluk.core;

import android.media.MediaPlayer;
import android.view.animation.AnimationUtils;

import com.sylavan.sozluk.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final SpeechPlaybackTask task;

    public final AtomicBoolean completed;

    public PlaybackCompletionListener(SpeechPlaybackTask task, AtomicBoolean completed) {
        this.task = task;
        this.completed = completed;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Set first, so a pending timeout check finds it true and does nothing.
        completed.set(true);
        task.button.clearAnimation();
        task.button.setClickable(true);
        task.button.invalidate();
        if (!task.helper.getSpeechCanBeUsed()) {
            task.button.hide();
        } else {
            task.button.startAnimation(AnimationUtils.loadAnimation(task.helper.context, R.anim.fab_open));
        }
        mediaPlayer.release();
    }
}
