/*
 * Names the states an ad can have, such as ready, failed or rewarded.
 */
package net.lordevan.mobile.ads.mediation.applovin.models

enum class AdStatus {
    UNDEFINED,
    INITIALIZING,
    READY,
    ACTIVE,
    FAILED,
    WILL_LEAVE,
    SKIPPED,
    USED,
    PRESENT,
    COMPLETE_PLAYING,
    OPENED,
    CLOSED,
    REWARDED,
    PAUSED,
}
