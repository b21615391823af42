/*
 * Small helpers every screen uses: toasts, the connection check, the interface language and the
 * screen name reported to the log.
 */
package com.sylavan.sozluk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

public class GlobalUtils {
    private final Context context;

    public GlobalUtils(Context context) {
        this.context = context;
    }

    public void setCurrentScreen(String screenName, String screenClass) {
        Log.i("Screen", screenName + " (" + screenClass + ")");
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public boolean getInternetAvailability() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Applies an interface language ("en", "tr", or "device" for the system's) to this context's
     * resources and returns the configuration it now has.
     */
    public Configuration setLocale(String language) {
        Locale locale = "device".equals(language)
                ? Resources.getSystem().getConfiguration().getLocales().get(0)
                : new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return configuration;
    }
}
