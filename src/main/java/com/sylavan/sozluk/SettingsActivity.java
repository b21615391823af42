/*
 * Shows the settings screen and keeps each control in step with a key in the default
 * SharedPreferences. onCreate reads the stored values, picks the dark theme before inflating the
 * layout, sets each switch and spinner from those values, and only then attaches listeners that
 * write every change back through one shared editor. Changes that matter to other screens also
 * raise a persisted "settings_changed_key" flag, and onBackPressed turns that flag into a
 * RESULT_OK extra for the caller. The dark-mode and language listeners call recreate(), so
 * onCreate runs again and rebuilds the whole screen from the saved values.
 */
package com.sylavan.sozluk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.sylavan.sozluk.adapters.UILanguagesArrayAdapter;
import com.sylavan.sozluk.utils.GlobalUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends CustomAppCompatActivity {

    Context context = this;
    GlobalUtils globalUtils;
    boolean autoCompleteEnabled;
    boolean darkModeEnabled;
    boolean isKeyboardShown;
    boolean isAccentsVisible;
    boolean isSearchHistoryEnabled;
    int youglishVideoQuality;
    SwitchCompat autoCompleteSwitch, darkThemeSwitch, keyboardSwitch, accentSwitch, disableSearch;
    Spinner spinnerUILanguage;
    TextView textViewUILangDesc;
    Spinner spinnerYouGlishQuality;
    private SharedPreferences appSharedPrefs;
    /**
     * One editor is reused by every listener, and each put is followed by apply(), so the
     * in-memory preferences change at once and later reads in onBackPressed see the new values
     * even before the disk write completes.
     */
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The preferences are read before super.onCreate because the theme has to be set before
        // the layout is inflated; selectedUILang is filled here too, so the language spinner's
        // setup and listener can compare against the stored code.
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        darkModeEnabled = appSharedPrefs.getBoolean("ENABLE_DARK_MODE_OPTION", false);
        selectedUILang = appSharedPrefs.getString("INTERFACE_LANGUAGE_OPTION", "device");

        if(darkModeEnabled) this.setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Update the ActionBar to show the up carat/affordance.
        ActionBar actionBar = getSupportActionBar();
        // The action bar can be absent under some themes, so the title and up arrow are set only
        // when it exists.
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.action_settings));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        prefsEditor = appSharedPrefs.edit();
        globalUtils = new GlobalUtils(context);

        //initialize views
        autoCompleteSwitch = findViewById(R.id.switch_auto_complete);
        darkThemeSwitch = findViewById(R.id.switch_dark_mode);
        spinnerUILanguage = findViewById(R.id.spinner_ui_language);
        spinnerYouGlishQuality = findViewById(R.id.spinner_youglish_quality);
        textViewUILangDesc = findViewById(R.id.text_view_ui_lang_desc);
        keyboardSwitch = findViewById(R.id.switch_keyboard);
        accentSwitch = findViewById(R.id.switch_accent);
        disableSearch = findViewById(R.id.turn_off_history);

        //set autoCompleteEnabled
        autoCompleteEnabled = appSharedPrefs.getBoolean("AUTO_COMPLETE_OPTION", true);
        // The stored quality is a spinner position from 0 to 3, not a quality value of its own.
        youglishVideoQuality = appSharedPrefs.getInt("YOUGLISH_VIDEO_QUALITY_KEY", 0);
        autoCompleteSwitch.setChecked(autoCompleteEnabled);

        // Listeners are attached only after setChecked, so restoring the stored state neither
        // writes the preference back nor raises the changed flag.
        autoCompleteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean autocompleteChecked) {
                prefsEditor.putBoolean("AUTO_COMPLETE_OPTION", autocompleteChecked);
                prefsEditor.apply();
                autoCompleteEnabled = autocompleteChecked;
                setSettingsChanged();
            }
        });

        //keyboard
        isKeyboardShown = appSharedPrefs.getBoolean("KEYBOARD_SHOW_OPTION", true);
        keyboardSwitch.setChecked(isKeyboardShown);
        keyboardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean keyboardIsChecked) {
                // Unlike the other switches, this one only shows a toast and never raises the
                // settings-changed flag, so the caller is not told about it.
                prefsEditor.putBoolean("KEYBOARD_SHOW_OPTION", keyboardIsChecked);
                prefsEditor.apply();

                isKeyboardShown = keyboardIsChecked;

                if(isKeyboardShown) globalUtils.showToast(getString(R.string.toast_keyboard_will_pop_up));
                else globalUtils.showToast(getString(R.string.toast_keyboard_will_be_hidden));
            }
        });
        //select accent symbols keyboard
        isAccentsVisible = appSharedPrefs.getBoolean("ACCENTS_BUTTONS_VISIBLE_KEY", false);
        isSearchHistoryEnabled = appSharedPrefs.getBoolean("SEARCH_HISTORY_DISABLED_KEY", true);
        // Both switches are filled before either listener is attached, for the same reason as the
        // auto-complete switch.
        accentSwitch.setChecked(isAccentsVisible);
        disableSearch.setChecked(isSearchHistoryEnabled);
        accentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefsEditor.putBoolean("ACCENTS_BUTTONS_VISIBLE_KEY", b);
                prefsEditor.apply();
                isAccentsVisible = b;

                if(isAccentsVisible) globalUtils.showToast(getString(R.string.accent_button_visible_toast));
                else globalUtils.showToast(getString(R.string.accent_button_hidden_toast));

                setSettingsChanged();
            }
        });
        //turns off search history
        disableSearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The switch state is stored as is, so a checked switch stores true under this key
                // and shows the first of the two toasts.
                prefsEditor.putBoolean("SEARCH_HISTORY_DISABLED_KEY", b);
                prefsEditor.apply();
                isSearchHistoryEnabled = b;

                if(isSearchHistoryEnabled) globalUtils.showToast(getString(R.string.disable_search_history_toast));
                else globalUtils.showToast(getString(R.string.disable_search_history_toast_hidden));

                setSettingsChanged();
            }
        });

        //Dark Mode
        darkThemeSwitch.setChecked(darkModeEnabled);
        darkThemeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean darkModeBtnIsChecked) {
                prefsEditor.putBoolean("ENABLE_DARK_MODE_OPTION", darkModeBtnIsChecked);
                prefsEditor.apply();
                darkModeEnabled = darkModeBtnIsChecked;
                setSettingsChanged();
                // recreate() rebuilds the activity so the theme chosen at the top of onCreate
                // takes effect; the flag was saved to preferences first because instance fields do
                // not survive the rebuild.
                recreate();
            }
        });

        //UI Language
        List<String> uiLanguages = new ArrayList<>();
        // The order of this list fixes the positions the switch below and the selection listener
        // rely on: 0 is the device default, 1 English, 2 Turkish.
        uiLanguages.add(getString(R.string.ui_lang_device_default));
        uiLanguages.add(getString(R.string.ui_lang_english));
        uiLanguages.add(getString(R.string.ui_lang_turkish));

        UILanguagesArrayAdapter uiLanguageAdapter = new UILanguagesArrayAdapter(this, 0, 0, uiLanguages);

        spinnerUILanguage.setAdapter(uiLanguageAdapter);

        // Any stored value other than "en" or "tr", including the "device" default, lands on
        // position 0 and shows the description text.
        switch (selectedUILang) {

            case "en":

                spinnerUILanguage.setSelection(1);
                textViewUILangDesc.setVisibility(View.GONE);

                break;

            case "tr":

                spinnerUILanguage.setSelection(2);
                textViewUILangDesc.setVisibility(View.GONE);

                break;

            default:

                spinnerUILanguage.setSelection(0);
                textViewUILangDesc.setVisibility(View.VISIBLE);

                break;
        }

        // The spinner also reports its initial selection once laid out; because every position
        // maps back to the stored code, the equality check below stops that first callback from
        // restarting the screen. Example: stored "tr" selects position 2, the callback yields
        // "tr", which equals selectedUILang, so nothing is recreated.
        spinnerUILanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String interfaceLanguage = "";

                if (i == 0) {
                    textViewUILangDesc.setVisibility(View.VISIBLE);
                    interfaceLanguage = "device";
                    prefsEditor.putString("INTERFACE_LANGUAGE_OPTION", interfaceLanguage);
                    prefsEditor.apply();
                }
                else if (i == 1) {
                    textViewUILangDesc.setVisibility(View.GONE);
                    interfaceLanguage = "en";
                    prefsEditor.putString("INTERFACE_LANGUAGE_OPTION", interfaceLanguage);
                    prefsEditor.apply();
                }
                else if (i == 2) {
                    textViewUILangDesc.setVisibility(View.GONE);
                    interfaceLanguage = "tr";
                    prefsEditor.putString("INTERFACE_LANGUAGE_OPTION", interfaceLanguage);
                    prefsEditor.apply();
                }

                //if selection changed, recreate activity
                if (!interfaceLanguage.equals(selectedUILang)) {

                    selectedUILang = interfaceLanguage;

                    setSettingsChanged();

                    //pass the configuration returned by setLocale to onConfigurationChanged
                    Configuration configuration = globalUtils.setLocale(selectedUILang);
                    if(configuration != null) onConfigurationChanged(configuration);
                    recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //YouGlish
        List<String> videoQualities = new ArrayList<>();
        videoQualities.add(getString(R.string.yg_video_quality_default));
        videoQualities.add(getString(R.string.yg_video_quality_low));
        videoQualities.add(getString(R.string.yg_video_quality_medium));
        videoQualities.add(getString(R.string.yg_video_quality_high));

        ArrayAdapter<String> youglishVideoQualitiesArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, videoQualities);

        spinnerYouGlishQuality.setAdapter(youglishVideoQualitiesArrayAdapter);

        // The stored int is used directly as a position, so it has to stay within the four entries
        // above.
        spinnerYouGlishQuality.setSelection(youglishVideoQuality);

        spinnerYouGlishQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // This also runs for the initial selection and rewrites the same value; video
                // quality changes never raise the settings-changed flag.
                youglishVideoQuality = position;
                prefsEditor.putInt("YOUGLISH_VIDEO_QUALITY_KEY", youglishVideoQuality);
                prefsEditor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        globalUtils.setCurrentScreen("Ayar Ekranı", "SettingsActivity");

    }

    /**
     * The flag lives in preferences rather than a field so it survives the recreate() calls made
     * by the theme and language listeners.
     */
    void setSettingsChanged() {
        prefsEditor.putBoolean("settings_changed_key", true);
        prefsEditor.apply();
    }

    @Override
    public void onBackPressed() {

        //this if statement is to notify the calling activity about changed settings.
        if(appSharedPrefs.getBoolean("settings_changed_key", false)) {
            prefsEditor.remove("settings_changed_key");
            prefsEditor.apply();

            Intent intent = new Intent();
            intent.putExtra("settings_changed_key", true);
            setResult(RESULT_OK, intent);
        }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up arrow goes through onBackPressed so it delivers the same result as the system
            // back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
