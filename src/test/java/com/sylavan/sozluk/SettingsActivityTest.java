/*
 * Exercises the settings screen: each switch writes its preference, and leaving with back reports
 * whether anything relevant changed. Only changes other than the keyboard switch make the result
 * RESULT_OK with the settings_changed_key extra. The keyboard switch alone leaves RESULT_CANCELED
 * and no intent. Spinner choices are saved once the main looper runs. The chosen theme and
 * interface language are then read by a newly built main screen.
 */
package com.sylavan.sozluk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    SettingsActivity activity;
    SharedPreferences preferences;

    @Before
    public void start() throws Exception {
        TestServers.start();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void eachSwitchIsSavedAndTheChangeReportedBack() {
        click(R.id.switch_auto_complete);
        click(R.id.switch_accent);
        click(R.id.turn_off_history);
        assertEquals("Search history is off", ShadowToast.getTextOfLatestToast());
        click(R.id.switch_keyboard);
        // Each default passed to getBoolean is the opposite of the expected value, so an assertion
        // passes only if the click actually wrote that key.
        assertFalse(preferences.getBoolean("AUTO_COMPLETE_OPTION", true));
        assertTrue(preferences.getBoolean("ACCENTS_BUTTONS_VISIBLE_KEY", false));
        assertFalse(preferences.getBoolean("SEARCH_HISTORY_DISABLED_KEY", true));
        assertFalse(preferences.getBoolean("KEYBOARD_SHOW_OPTION", true));

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("settings_changed_key", false));
        // The change is reported in the result intent, not left behind in preferences.
        assertFalse(preferences.contains("settings_changed_key"));
    }

    @Test
    public void theKeyboardSwitchAloneReportsNoChange() {
        click(R.id.switch_keyboard);
        assertEquals("The keyboard will stay hidden at start", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // The keyboard switch is saved but does not count as a change, so back leaves the default
        // cancelled result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void darkThemeAndInterfaceLanguageApplyToTheScreens() {
        click(R.id.switch_dark_mode);
        assertTrue(preferences.getBoolean("ENABLE_DARK_MODE_OPTION", false));

        ((Spinner) activity.findViewById(R.id.spinner_ui_language)).setSelection(2);
        // Runs the queued main-looper work so the spinner's selection listener has stored the
        // choice before it is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("tr", preferences.getString("INTERFACE_LANGUAGE_OPTION", "device"));
        // Unlike leaving with back, a language change leaves settings_changed_key stored as true
        // in preferences.
        assertTrue(preferences.getBoolean("settings_changed_key", false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app name is read through the new main screen, so the Turkish value shows the chosen
        // "tr" language is applied to screens built afterwards.
        assertEquals("Sylavan Sözlük", main.getString(R.string.app_name));
        assertEquals(R.style.AppThemeDark, (int) shadowOf(main).callGetThemeResId());
    }

    @Test
    public void theYouGlishQualityIsSaved() {
        ((Spinner) activity.findViewById(R.id.spinner_youglish_quality)).setSelection(3);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, preferences.getInt("YOUGLISH_VIDEO_QUALITY_KEY", 0));
    }
}
