/*
 * Stand-in for Amazon Publisher Services (not served): called members only. Every bid request
 * ends as no fill through onFailure.
 */
package com.amazon.device.ads;

import com.amazon.aps.ads.model.ApsAdNetwork;

public class DTBAdNetworkInfo {
    public DTBAdNetworkInfo(DTBAdNetwork network) {
    }

    public DTBAdNetworkInfo(ApsAdNetwork network) {
    }
}
