/*
 * Relays banner status callbacks. On each change it copies the reported status, and the container
 * given at construction, onto the wrapped DFPBannerManager. Once loading settles it shows or hides
 * that container, then passes the wrapped manager on to the optional outer listener.
 */
package net.lordevan.mobile.ads.managers

import android.view.View
import android.view.ViewGroup
import net.lordevan.mobile.ads.managers.ad.AdStatusListener
import net.lordevan.mobile.ads.managers.ad.DFPBannerManager
import net.lordevan.mobile.ads.miscellaneous.AdStatus

class BannerAdStatusListener(private val bannerManager: DFPBannerManager, private var bannerContainer: ViewGroup, private val listener: AdStatusListener?) : AdStatusListener {
    override fun DFPBannerStatusChanged(manager: DFPBannerManager) {
        super.DFPBannerStatusChanged(manager)
        bannerManager.status = manager.status
        bannerManager.bannerContainer = bannerContainer
        // READY makes the container visible and FAILED makes it INVISIBLE, so its layout space is
        // kept.
        if (manager.status == AdStatus.READY || manager.status == AdStatus.FAILED) {
            if (manager.status == AdStatus.FAILED){
                bannerManager.bannerContainer?.visibility = View.INVISIBLE
            }else{
                bannerManager.bannerContainer?.visibility = View.VISIBLE
            }
            bannerManager.adIsVisible()
        }
        listener?.DFPBannerStatusChanged(bannerManager)
    }
}
