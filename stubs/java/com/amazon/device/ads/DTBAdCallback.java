/*
 * Stand-in for Amazon Publisher Services (not served): called members only. Every bid request
 * ends as no fill through onFailure.
 */
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onSuccess(DTBAdResponse response);

    void onFailure(AdError error);
}
