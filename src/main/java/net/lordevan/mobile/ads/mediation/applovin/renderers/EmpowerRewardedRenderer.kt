/*
 * Loads a Google rewarded ad by working through the model's waterfall of ad unit codes, and
 * connects its lifecycle to the AppLovin MAX rewarded adapter listener. loadRewarded checks the
 * priority list and then calls loadEmpowerRewarded, which requests the code at waterfallCodeIndex
 * on the UI thread. Each failure advances the index and recurses until the last code fails; at
 * that point the stored ad is cleared, the index is reset and failure is reported. On success,
 * display, click and dismissal callbacks are attached before MAX is told the ad loaded.
 * showEmpowerRewarded later converts the reward the user earned into a MaxReward.
 */
package net.lordevan.mobile.ads.mediation.applovin.renderers

import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import net.lordevan.mobile.ads.mediation.applovin.managers.DebugManager
import net.lordevan.mobile.ads.mediation.applovin.managers.EmpowerAdManager
import net.lordevan.mobile.ads.mediation.applovin.models.EmpowerRewardedAdModel

/**
 * Construction throws ClassCastException unless the renderer's listener is a
 * MaxRewardedAdapterListener.
 */
class EmpowerRewardedRenderer(empowerAdModel: EmpowerRewardedAdModel, empowerAdRenderer: EmpowerAdRenderer) {

    internal var empowerAdModel: EmpowerRewardedAdModel
    internal var empowerRewardedAd: RewardedAd? = null
    private var empowerAdRenderer: EmpowerAdRenderer
    private var priorityIndex = 0
    var applovinMaxRewardedListener: MaxRewardedAdapterListener? = null
    /**
     * This indexes empowerAdModel.codes for the current attempt. It returns to 0 after any
     * success, and after the final failure.
     */
    internal var waterfallCodeIndex = 0

    init {
        this.empowerAdModel = empowerAdModel
        this.empowerAdRenderer = empowerAdRenderer
        this.applovinMaxRewardedListener = empowerAdRenderer.listener as MaxRewardedAdapterListener
    }

    fun loadRewarded() {
        // With an empty priority list, no load starts and the listener gets no callback.
        if (empowerAdModel.adConstraints.priority.isNotEmpty()) {
            if (priorityIndex >= empowerAdModel.adConstraints.priority.size) {
                priorityIndex = 0
            }
            val priorityItem = empowerAdModel.adConstraints.priority[priorityIndex]
            DebugManager.printLog("Loading $priorityItem index $priorityIndex for rewarded")
            // Both branches run the same waterfall load.
            when (priorityItem) {
                "dfp" -> {
                    loadEmpowerRewarded()
                }
                else -> {
                    loadEmpowerRewarded()
                }
            }
        }
    }

    internal fun loadEmpowerRewarded() {
        // The request is built on the calling thread before the hop to the UI thread. Each
        // recursive retry builds a fresh request.
        val adRequest = EmpowerAdManager.getInstance().loadEmpowerAdRequest(empowerAdModel.customParameters)
        empowerAdRenderer.activity!!.runOnUiThread {
            RewardedAd.load(
                empowerAdRenderer.activity!!,
                empowerAdModel.codes[waterfallCodeIndex],
                adRequest,
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        super.onAdLoaded(rewardedAd)

                        waterfallCodeIndex = 0
                        DebugManager.printLog("Empower rewarded ad loaded.")
                        empowerRewardedAd = rewardedAd
                        empowerAdModel.sendAdView()
                        // The content callback is attached before onRewardedAdLoaded fires below,
                        // so every event after MAX shows the ad is forwarded.
                        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdImpression() {
                                super.onAdImpression()

                                // MAX is told the ad was displayed only when an impression is
                                // recorded, not when full-screen content first opens.
                                applovinMaxRewardedListener!!.onRewardedAdDisplayed()
                                empowerAdModel.sendViewEvent()
                            }

                            override fun onAdClicked() {
                                super.onAdClicked()
                                empowerAdModel.sendClickEvent()
                            }

                            override fun onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent()
                                // Closing the ad is reported to MAX as the ad being hidden.
                                applovinMaxRewardedListener!!.onRewardedAdHidden()
                            }
                        }
                        applovinMaxRewardedListener!!.onRewardedAdLoaded()
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        super.onAdFailedToLoad(error)

                        DebugManager.printLog("Empower rewarded failed to load for index:$waterfallCodeIndex.")
                        // Fall through to the next ad unit code of the waterfall, if any is left
                        if (empowerAdModel.codes.size - 1 > waterfallCodeIndex) {
                            waterfallCodeIndex += 1
                            DebugManager.printLog("Empower trying to load another index($waterfallCodeIndex) for rewarded ad.")
                            loadEmpowerRewarded()
                        } else {
                            // The earlier ad is dropped, so a show call after a failed reload does
                            // nothing.
                            empowerRewardedAd = null
                            waterfallCodeIndex = 0
                            applovinMaxRewardedListener!!.onRewardedAdLoadFailed(MaxAdapterError(-100, "Empower rewarded failed to load with error: $error"))
                            DebugManager.printLog("Empower rewarded ad failed to load.")
                        }
                    }
                })
        }
    }

    fun showEmpowerRewarded() {
        // If nothing is loaded, this is a no-op. The lambda runs only when the user earns the
        // reward.
        empowerRewardedAd?.show(empowerAdRenderer.activity!!, { rewardItem ->
            val rewardAmount: Int = rewardItem.amount
            val rewardType: String = rewardItem.type
            // The reward type becomes the MaxReward label. For example, a reward of 10 "coins"
            // reaches MAX as amount 10 with the label "coins".
            val reward: MaxReward = object : MaxReward {
                override fun getAmount(): Int {
                    return rewardAmount
                }

                override fun getLabel(): String {
                    return rewardType
                }
            }
            applovinMaxRewardedListener!!.onUserRewarded(reward)
        })
    }
}
