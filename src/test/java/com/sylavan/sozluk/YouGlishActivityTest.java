/*
 * Drives the YouGlish screen with the intent the main screen really starts from its menu. The page
 * it loads must name the cleaned term and the stored video quality. Its web view must survive a
 * stop and restart and be destroyed only with the activity. Without a network the screen must warn
 * and finish during setup.
 */
package com.sylavan.sozluk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YouGlishActivityTest {

    /**
     * Quality index 2 is committed synchronously before the menu item is chosen, so the started
     * intent is built with it; the returned intent is the next activity the main screen tried to
     * start.
     */
    Intent youGlishIntentFromTheMainScreen(String typed) throws Exception {
        TestServers.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("YOUGLISH_VIDEO_QUALITY_KEY", 2).commit();
        ((TextView) main.findViewById(R.id.search_edit_text)).setText(typed);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.youglish_item));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void thePageNamesTheTermWithTheChosenQuality() throws Exception {
        YouGlishActivity activity = Robolectric.buildActivity(YouGlishActivity.class, youGlishIntentFromTheMainScreen("take (sth) off")).setup().get();
        String page = shadowOf((WebView) activity.findViewById(R.id.youglish_webview)).getLastLoadData().data;
        // "take (sth) off" becomes "take+off": the bracketed word is dropped and the space is
        // plus-encoded; quality index 2 appears as "medium".
        assertTrue(page, page.contains("data-query=\"take+off\" data-lang=\"english\""));
        assertTrue(page, page.contains("data-video-quality=\"medium\""));
    }

    @Test
    public void thePageStaysWhenTheScreenComesBack() throws Exception {
        ActivityController<YouGlishActivity> screen = Robolectric.buildActivity(YouGlishActivity.class, youGlishIntentFromTheMainScreen("book")).setup();
        WebView webView = screen.get().findViewById(R.id.youglish_webview);
        // A full stop and restart must keep the same web view alive; only the final destroy may
        // call destroy on it.
        screen.pause().stop().restart().start().resume();
        assertFalse(shadowOf(webView).wasDestroyCalled());
        screen.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void withoutAConnectionItWarnsAndCloses() throws Exception {
        Intent intent = youGlishIntentFromTheMainScreen("book");
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The network is removed only after the intent was obtained from the main screen, so the
        // missing connection is first met by the YouGlish screen's own setup.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        YouGlishActivity activity = Robolectric.buildActivity(YouGlishActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("An internet connection is required", ShadowToast.getTextOfLatestToast());
    }
}
