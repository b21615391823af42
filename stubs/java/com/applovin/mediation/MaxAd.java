/*
 * Stand-in for AppLovin MAX (the served release lacks the calls the code makes): called members
 * only. Every load ends as no fill through the listener.
 */
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();
}
