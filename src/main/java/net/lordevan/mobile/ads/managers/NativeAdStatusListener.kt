/*
 * Relays native ad status callbacks. On each change it copies the reported status onto the native
 * manager and sets that manager's container from the display adapter. It then passes the manager
 * on to the optional outer listener. The manager is held in a Ref.ObjectRef, so its element is
 * read at callback time.
 */
package net.lordevan.mobile.ads.managers

import kotlin.jvm.internal.Ref
import net.lordevan.mobile.ads.managers.ad.AdStatusListener
import net.lordevan.mobile.ads.managers.ad.DFPNativeBannerManager
import net.lordevan.mobile.ads.miscellaneous.AdStatus
import net.lordevan.mobile.ads.models.EMANativeAdDisplayAdapter

class NativeAdStatusListener(private val nativeAdManager: Ref.ObjectRef<DFPNativeBannerManager>,
                             private val emaNativeAdDisplayAdapter: EMANativeAdDisplayAdapter,
                             private val listener: AdStatusListener?) : AdStatusListener {

    override fun nativeAdStatusChanged(manager: DFPNativeBannerManager) {
        super.nativeAdStatusChanged(manager)
        nativeAdManager.element.status = manager.status
        nativeAdManager.element.bannerContainer = emaNativeAdDisplayAdapter.container
        // Unlike the banner listener, this leaves container visibility unchanged and only calls
        // adIsVisible once the ad is READY or FAILED.
        if (manager.status == AdStatus.READY || manager.status == AdStatus.FAILED) {
            nativeAdManager.element.adIsVisible()
        }
        listener?.nativeAdStatusChanged(nativeAdManager.element)
    }
}
