/*
 * The states an ad passes through, from loading to being shown, rewarded or finished.
 */
package net.lordevan.mobile.ads.miscellaneous

enum class AdStatus {
    UNDEFINED, INITIALIZING, READY, ACTIVE, FAILED, WILL_LEAVE, SKIPPED, SHOWN, REWARDED, COMPLETE_PLAYING
}
