/*
 * Plays a video banner in a given container using ExoPlayer with an IMA ads loader, so a VAST ad
 * runs against the model's content video. initialize inflates and sizes the player view, adds it
 * to the container, and builds the ads loader, media source factory and player, wiring them
 * together on the UI thread. A load or play error moves vastIndex to the next tag, releases the
 * player and calls initialize again, until the tags run out and the listener gets FAILED.
 * releasePlayer is shared by that error path, ad completion or skip, and onDestroy.
 */
package net.lordevan.mobile.ads.managers.ad

import android.content.res.Resources
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.util.Util
import net.lordevan.mobile.ads.databinding.LayoutItemBannerVideoBinding
import net.lordevan.mobile.ads.helpers.EMASettings
import net.lordevan.mobile.ads.miscellaneous.AdStatus
import net.lordevan.mobile.ads.miscellaneous.IMAAdsStatusListener
import net.lordevan.mobile.ads.models.programmatic.DFPBannerViewModel
import kotlin.math.roundToInt

class VideoBannerAdManager(var videoBannerModel: DFPBannerViewModel) : AdManager() {

    /**
     * Inflated again by every initialize call, so after a retry it refers to a new view.
     */
    private var playerView: PlayerView? = null
    internal var player: ExoPlayer? = null

    /**
     * Position in videoBannerModel.vasts of the tag being tried. It only grows, so each tag is
     * tried at most once per manager.
     */
    private var vastIndex = 0

    internal var adsLoader: ImaAdsLoader? = null

    internal var adListener: IMAAdsStatusListener? = null

    /**
     * Converts dp to pixels with the system display density, rounding to nearest, e.g. 10.dp at
     * density 2.625 is 26.25, giving 26.
     */
    val Int.dp: Int
        get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()

    val Float.dp: Int
        get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()

    internal fun initialize(videoBannerContainer: ViewGroup) {

        val binding = LayoutItemBannerVideoBinding.inflate(LayoutInflater.from(EMASettings.getInstance().activity))
        playerView = binding.bannerVideoPlayer

        EMASettings.getInstance().activity.runOnUiThread { videoBannerContainer.visibility = View.VISIBLE }

        // Model sizes are in dp and truncated to whole pixels, e.g. 300 dp at density 2.625 gives
        // 787.5 and so 787.
        val videoWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, videoBannerModel.videoWidth.toFloat(), EMASettings.getInstance().activity.resources.displayMetrics).toInt()
        val videoHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, videoBannerModel.videoHeight.toFloat(), EMASettings.getInstance().activity.resources.displayMetrics).toInt()

        playerView?.layoutParams?.width = videoWidth
        playerView?.layoutParams?.height = videoHeight
        playerView?.requestLayout()

        // A view can only have one parent, so it is detached before being added to the container;
        // the cast expects that parent to be a RelativeLayout.
        val playerParentView = playerView?.parent
        if (playerParentView != null) {
            val parent = playerParentView as RelativeLayout
            parent.removeView(playerView)
        }

        EMASettings.getInstance().activity.runOnUiThread { videoBannerContainer.addView(playerView) }

        // Both listeners call back into releasePlayer and initialize, so their effects depend on
        // the shared vastIndex and view fields.
        adsLoader = ImaAdsLoader.Builder(EMASettings.getInstance().activity)
            .setAdEventListener { adEvent ->
                when (adEvent.type) {
                    AdEvent.AdEventType.LOADED -> {
                        // vastIndex keeps pointing at the loaded tag, so a later playback failure
                        // moves on to the next tag, and FAILED follows the last one.
                        adListener?.onAdEvent(AdEvent.AdEventType.LOADED)
                    }
                    // When showVideo is true the banner stays up for the content video, and
                    // COMPLETED is reported later from the player's ended state instead.
                    AdEvent.AdEventType.COMPLETED -> {
                        if (!videoBannerModel.showVideo) {
                            videoBannerContainer.visibility = View.GONE
                            releasePlayer()
                            adListener?.onAdEvent(AdEvent.AdEventType.COMPLETED)
                        }
                    }
                    AdEvent.AdEventType.SKIPPED -> {
                        if (!videoBannerModel.showVideo) {
                            videoBannerContainer.visibility = View.GONE
                            releasePlayer()
                            adListener?.onAdEvent(AdEvent.AdEventType.SKIPPED)
                        }
                    }
                    else -> {}
                }
            }
            .setAdErrorListener { adErrorEvent ->
                when (adErrorEvent.error.errorType) {
                    AdError.AdErrorType.LOAD -> {
                        vastIndex++
                        releasePlayer()

                        // Example with three tags: failures at indexes 0 and 1 retry with 1 and 2,
                        // and a failure at 2 makes vastIndex 3, equal to the size, so FAILED is
                        // sent.
                        if (vastIndex == videoBannerModel.vasts.size)
                            adListener?.onAdErrorEvent(AdStatus.FAILED)
                        else
                            initialize(videoBannerContainer)
                    }
                    AdError.AdErrorType.PLAY -> {
                        vastIndex++
                        releasePlayer()

                        if (vastIndex == videoBannerModel.vasts.size)
                            adListener?.onAdErrorEvent(AdStatus.FAILED)
                        else
                            initialize(videoBannerContainer)
                    }
                    else -> {}
                }
            }
            .build()

        val dataSourceFactory = DefaultDataSource.Factory(EMASettings.getInstance().activity)
        // The ads loader and the view that hosts the ad overlay are handed to the media source
        // factory, which is how the ad tag on the media item reaches IMA.
        val mediaSourceFactory: MediaSourceFactory =
            DefaultMediaSourceFactory(dataSourceFactory)
                .setAdsLoaderProvider { adsLoader }
                .setAdViewProvider(playerView)

        player = ExoPlayer.Builder(EMASettings.getInstance().activity)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        // Player wiring and media setup run on the activity's UI thread, after the loader and
        // player built above exist.
        EMASettings.getInstance().activity.runOnUiThread {

            player?.volume = videoBannerModel.volume.toFloat()
            playerView?.player = player
            adsLoader?.setPlayer(player)

            player?.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    super.onPlaybackStateChanged(playbackState)

                    // Reports COMPLETED only when showVideo is true, covering the content ending
                    // after the ad.
                    if (playbackState == Player.STATE_ENDED && videoBannerModel.showVideo)
                        adListener?.onAdEvent(AdEvent.AdEventType.COMPLETED)
                }
            })

            val videoUri = Uri.parse(videoBannerModel.video)

            // With no tags, or with vastIndex past the end, no media item is set and nothing is
            // prepared, so the view stays attached but nothing plays.
            if (videoBannerModel.vasts.isNotEmpty() && videoBannerModel.vasts.size > vastIndex) {

                val adTagUri = Uri.parse(videoBannerModel.vasts[vastIndex].vast)

                // Create a MediaItem with the desired video content and ad tag URIs.
                val mediaItem: MediaItem = MediaItem.Builder()
                    .setUri(videoUri)
                    .setAdsConfiguration(MediaItem.AdsConfiguration.Builder(adTagUri).build())
                    .build()

                // Set the media item to be played.
                player?.setMediaItem(mediaItem)
                // Prepare the player.
                player?.prepare()
                // Start the playback.
                player?.playWhenReady = true
            }
        }
    }

    /**
     * Detaches the loader and view from the player, releases it, clears the field and removes the
     * view from its RelativeLayout parent so a later initialize can add a fresh one.
     */
    fun releasePlayer() {
        adsLoader?.release()
        adsLoader?.setPlayer(null)
        playerView?.player = null
        player?.release()
        player = null

        if (playerView?.parent != null) {
            val parent = playerView?.parent as RelativeLayout
            parent.removeView(playerView)
        }
    }

    /**
     * Up to API 23 the view is resumed here; on later levels this only happens when no player
     * exists.
     */
    fun onResume() {
        if (Util.SDK_INT <= 23 || player == null) {
            playerView?.onResume()
        }
    }

    /**
     * Pausing is split by API level: onPause handles levels up to 23, and onStop handles later
     * ones.
     */
    fun onPause() {
        if (Util.SDK_INT <= 23) {
            playerView?.onPause()
        }
    }

    fun onStop() {
        if (Util.SDK_INT > 23) {
            playerView?.onPause()
        }
    }

    /**
     * Frees the player, ads loader and view attachment when the host is destroyed.
     */
    fun onDestroy() {
        releasePlayer()
    }
}
