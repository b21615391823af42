/*
 * Optional app-open ad callbacks whose default bodies do nothing.
 */
package net.lordevan.mobile.ads.managers.ad

interface AppOpenEventListener {
    fun onAdLoaded() {}

    fun onAdFailedToLoad() {}

    fun onShowAdComplete() {}
}
