/*
 * A web view that shows the Cambly advert page while ads are on, and hides itself otherwise.
 */
package com.sylavan.sozluk.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class CamblyWebView extends WebView {

    public CamblyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(SharedPreferences preferences) {
        if (preferences.getBoolean("ADS_SHOW_PREF_KEY", true)) {
            setVisibility(View.VISIBLE);
            loadUrl("https://www.cambly.com/");
        } else {
            setVisibility(View.GONE);
        }
    }
}
