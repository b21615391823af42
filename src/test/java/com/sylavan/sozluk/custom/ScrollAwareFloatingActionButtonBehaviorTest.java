/*
 * Checks that the floating button's scroll behaviour hides the button on a downward nested scroll
 * and shows it again on an upward one. The button is placed in a coordinator layout beside a
 * nested scroll view, and scrolls are sent to the layout by hand.
 */
package com.sylavan.sozluk.custom;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScrollAwareFloatingActionButtonBehaviorTest {

    @Test
    public void aButtonHiddenByScrollingDownComesBackOnScrollingUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CoordinatorLayout layout = new CoordinatorLayout(activity);
        FloatingActionButton button = new FloatingActionButton(activity);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(100, 100);
        params.setBehavior(new ScrollAwareFloatingActionButtonBehavior(activity, null));
        layout.addView(button, params);
        NestedScrollView list = new NestedScrollView(activity);
        layout.addView(list);
        activity.setContentView(layout);

        // A positive dy is a downward scroll; the button only has to be not VISIBLE afterwards, so
        // either INVISIBLE or GONE passes.
        scroll(layout, list, 20);
        assertNotEquals(View.VISIBLE, button.getVisibility());
        scroll(layout, list, -20);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    /**
     * Sends one complete touch scroll (start, one step of dy pixels, stop) through the coordinator
     * layout, which hands it to the button's behaviour.
     */
    void scroll(CoordinatorLayout layout, View list, int dy) {
        layout.onStartNestedScroll(list, list, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        layout.onNestedScroll(list, 0, dy, 0, 0, ViewCompat.TYPE_TOUCH);
        layout.onStopNestedScroll(list, ViewCompat.TYPE_TOUCH);
        // Advances the main looper a second so any hide or show animation finishes before
        // visibility is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
