/*
 * Base of the app's screens: applies the interface language saved in the settings
 * (INTERFACE_LANGUAGE_OPTION: "device", "en" or "tr") before the screen is built.
 */
package com.sylavan.sozluk;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.sylavan.sozluk.utils.GlobalUtils;

public class CustomAppCompatActivity extends AppCompatActivity {

    public String selectedUILang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        selectedUILang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("INTERFACE_LANGUAGE_OPTION", "device");
        new GlobalUtils(this).setLocale(selectedUILang);
        super.onCreate(savedInstanceState);
    }
}
