/*
 * Posted to the UI thread while playback is being set up. It schedules a TimeoutCheckRunnable ten
 * seconds later and carries the player and completed flag that check needs.
 */
package com.sylavan.sozluk.core;

import android.media.MediaPlayer;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlaybackTimeoutRunnable implements Runnable {
    public final SpeechPlaybackTask task;

    public final AtomicBoolean completed;

    public final MediaPlayer player;

    public PlaybackTimeoutRunnable(
            SpeechPlaybackTask task,
            AtomicBoolean completed,
            MediaPlayer player) {
        this.task = task;
        this.completed = completed;
        this.player = player;
    }

    @Override
    public void run() {
        // A Handler made with no arguments binds to the calling thread's looper, which is the UI
        // thread here because the task posts this runnable with runOnUiThread.
        Handler handler = new Handler();
        handler.postDelayed(new TimeoutCheckRunnable(this), 10000L);
    }
}
