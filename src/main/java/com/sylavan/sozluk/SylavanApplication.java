/*
 * Application subclass that adds nothing beyond the default start-up.
 */
package com.sylavan.sozluk;

import android.app.Application;

public class SylavanApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
