/*
 * Runs ten seconds after playback setup. If neither completion nor error has set the shared flag,
 * it gives the button back, stops the player and tells the user.
 */
package com.sylavan.sozluk.core;

import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.sylavan.sozluk.R;

public class TimeoutCheckRunnable implements Runnable {
    public final PlaybackTimeoutRunnable timeoutRunnable;

    public TimeoutCheckRunnable(PlaybackTimeoutRunnable runnable) {
        timeoutRunnable = runnable;
    }

    @Override
    public void run() {
        // The flag is already true once completion or error has run, and those listeners have
        // released the player, so nothing more is done.
        if (!timeoutRunnable.completed.get()) {
            timeoutRunnable.completed.set(true);
            timeoutRunnable.task.button.clearAnimation();
            timeoutRunnable.task.button.setClickable(true);
            timeoutRunnable.task.button.invalidate();
            if (!timeoutRunnable.task.helper.getSpeechCanBeUsed()) {
                timeoutRunnable.task.button.hide();
            } else {
                timeoutRunnable.task.button.startAnimation(
                        AnimationUtils.loadAnimation(
                                timeoutRunnable.task.helper.context,
                                R.anim.fab_open));
            }
            // reset stops any preparation or playback still running before release frees the
            // player.
            timeoutRunnable.player.reset();
            timeoutRunnable.player.release();
            Toast.makeText(timeoutRunnable.task.helper.context,
                    "ERRLSN02: " + timeoutRunnable.task.helper.context.getString(R.string.cannot_proceed_please_try_again_later),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
