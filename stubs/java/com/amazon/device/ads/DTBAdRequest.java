/*
 * Stand-in for Amazon Publisher Services (not served): called members only. Every bid request
 * ends as no fill through onFailure.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DTBAdRequest(Context context, DTBAdNetworkInfo networkInfo) {
    }

    public void pauseAutoRefresh() {
    }

    public void setSizes(DTBAdSize... sizes) {
    }

    public void loadAd(DTBAdCallback callback) {
        handler.post(() -> callback.onFailure(new AdError("No fill")));
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
