/*
 * Shows YouGlish pronunciation videos for a term by loading a generated embed snippet into a
 * WebView. onCreate inflates the layout and calls setUpFrame, which configures the WebView, checks
 * connectivity and builds the HTML from the intent's term, language and quality-index extras,
 * cleaning the term with removeParantheses first. No connection, or any failure while building the
 * page, shows a warning toast and closes the screen.
 */
package com.sylavan.sozluk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.sylavan.sozluk.utils.GlobalUtils;

import java.net.URLEncoder;

public class YouGlishActivity extends AppCompatActivity {
    Context context = this;
    WebView webView;
    GlobalUtils globalUtils;

    /**
     * Indexed by the quality extra: position 0 adds no attribute, positions 1 to 3 add a quality
     * setting, in the same order as the four choices offered in SettingsActivity.
     */
    private static final String[] qualities = {
            "",
            "data-video-quality=\"small\"",
            "data-video-quality=\"medium\"",
            "data-video-quality=\"highres\""
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youglish);
        globalUtils = new GlobalUtils(context);
        webView = findViewById(R.id.youglish_webview);
        setUpFrame();

        globalUtils.setCurrentScreen("Youglish Ekranı", "YouGlishActivity");
    }

    void setUpFrame() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        // JavaScript and DOM storage are enabled because the page has no content of its own until
        // the widget script it loads runs.
        webSettings.setJavaScriptEnabled( true );
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/80.0.3987.162 Safari/537.36");
        webView.setWebViewClient(new WebViewClient());

        boolean isInternetAvailable = globalUtils.getInternetAvailability();

        if(isInternetAvailable) {

            Intent intent = getIntent();

            // A missing extras bundle or term, or a quality index outside 0 to 3, throws inside
            // this block and ends the same way as having no connection.
            try {
                String searchTerm = removeParantheses(intent.getExtras().getString("youglish_term_key"));
                int qualityCode = intent.getIntExtra("YOUGLISH_VIDEO_QUALITY_KEY", 0);
                // The term is URL-encoded before it goes into the data-query attribute, while the
                // language extra is inserted unchanged.
                String html = "<a id=\"yg-widget-0\" class=\"youglish-widget\" data-query=\""
                        + URLEncoder.encode(searchTerm, "utf-8")
                        + "\" data-lang=\""
                        + intent.getExtras().getString("youglish_lang_key")
                        + "\" data-components=\"8287\" data-rest-mode=\"1\" "
                        + qualities[qualityCode]
                        + " rel=\"nofollow\" href=\"https://youglish.com\">Visit YouGlish.com</a>\n"
                        + "<script async src=\"https://youglish.com/public/emb/widget.js\" charset=\"utf-8\"></script>";

                webView.loadData(html, "text/html; charset=utf-8", "utf-8");

            } catch (Exception e) {
                globalUtils.showToast(getString(R.string.internet_required_warning));
                finish();
            }
        } else {
            globalUtils.showToast(getString(R.string.internet_required_warning));
            finish();
        }
    }

    /**
     * Replaces each parenthesised part, with at most one whitespace character on either side, by a
     * single space, then trims. Example: "take (sth) off" becomes "take off", and "run (v)"
     * becomes "run " and then "run".
     */
    String removeParantheses(String str) {

        String pattern = "[\\s]?\\([^)]*\\)[\\s]?";             //remove parentheses in the string
        str = str.replaceAll(pattern, " ");
        str = str.trim();
        return str;
    }
    @Override
    protected void onDestroy() {
        // The WebView is released when the activity goes, so a screen that comes back after being
        // stopped still shows its page.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history, so pages opened inside the widget are undone
        // before the screen closes.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
