/*
 * Click handler for speech buttons: each click reads the SpeechInfo from the button's tag and
 * posts a SpeechPlaybackTask to the UI thread. The helper also holds the pulse animation and the
 * speech-allowed flag that the task and its listeners read.
 */
package com.sylavan.sozluk.core;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sylavan.sozluk.models.SpeechInfo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Is able to play records with streaming from a URL.
 */
public class TextToSpeechHelper implements View.OnClickListener {

    /**
     * Shared by every button this helper serves. It pulses scale between 0.8 and 0.5 of size
     * around the centre and alpha between 1.0 and 0.3, each leg lasting 400 ms, reversing forever
     * until cleared.
     */
    public AnimationSet animationSet;
    public final AtomicBoolean speechAllowed;
    public final Context context;

    public TextToSpeechHelper(Context context) {
        speechAllowed = new AtomicBoolean();
        this.context = context;
        this.animationSet = new AnimationSet(true);
        Animation animation = new ScaleAnimation(
                0.8f, 0.5f, 0.8f, 0.5f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f
        );
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animationSet.addAnimation(animation);
        animation = new AlphaAnimation(1.0f, 0.3f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animationSet.addAnimation(animation);
        animationSet.setDuration(400);
    }

    public boolean getSpeechCanBeUsed() {
        return speechAllowed.get();
    }

    @Override
    public void onClick(View view) {
        SpeechInfo info = (SpeechInfo) view.getTag();
        FloatingActionButton button = (FloatingActionButton) view;

        // Turned on at every click; when it is false at completion, error or timeout, the button
        // is hidden instead of shown again.
        setSpeechCanBeUsed(true);

        Activity activity = (Activity) context;
        activity.runOnUiThread(new SpeechPlaybackTask(this, button, info));
    }

    public void setSpeechCanBeUsed(boolean flag) {
        speechAllowed.set(flag);
    }
}
