/*
 * Checks the storage permission the spreadsheet export needs below Android 10, asking for it when
 * it is missing.
 */
package com.sylavan.sozluk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermisionHelper {
    private final Activity activity;

    public PermisionHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean hasStoragePermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 1240);
        return false;
    }
}
