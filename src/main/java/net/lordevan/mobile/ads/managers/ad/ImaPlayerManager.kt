/*
 * Wraps a muted ExoPlayer and an IMA ads loader so that a VAST tag can be loaded and played in a
 * PlayerView with no controls. initializePlayer must run before loadAd, resume and pause, since
 * those do nothing while the player is null. destroy detaches and releases everything and puts the
 * manager back into that null state. Ad events and errors go straight to the listeners passed to
 * the constructor.
 */
package net.lordevan.mobile.ads.managers.ad

import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent

import net.lordevan.mobile.ads.helpers.EMASettings
import net.lordevan.mobile.ads.managers.DebugManager

/**
 * فقط مسئول اجرای IMA در ExoPlayer
 */
class ImaPlayerManager(
    private val adEventListener: AdEvent.AdEventListener,
    private val adErrorListener: AdErrorEvent.AdErrorListener,
) {

    private var player: ExoPlayer? = null
    private var adsLoader: ImaAdsLoader? = null

    var playerView: PlayerView? = null
        private set

    /**
     * ساخت ExoPlayer + ImaAdsLoader
     * (فقط یکبار اجرا شود)
     */
    fun initializePlayer() {
        // ساخت PlayerView
        playerView = PlayerView(EMASettings.application).apply {
            // Controls are hidden, so the view only displays playback.
            useController = false
        }

        // ساخت IMA loader
        adsLoader = ImaAdsLoader.Builder(EMASettings.application)
            .setDebugModeEnabled(true)
            .setAdEventListener(adEventListener)
            .setAdErrorListener(adErrorListener)
            .build()

        val dataSourceFactory = DefaultDataSource.Factory(EMASettings.application)
        // For local ad insertion, the provider lambda returns the current adsLoader field and the
        // view is used for ad overlays, so both have to exist at this point.
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
            .setLocalAdInsertionComponents(
                { adsLoader },
                playerView!!
            )

        player = ExoPlayer.Builder(EMASettings.application)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        // A volume of 0 keeps all playback muted.
        player?.volume = 0f

        playerView?.player = player
        // The loader is linked to the player before any media with an ads configuration is
        // prepared.
        adsLoader?.setPlayer(player)
    }

    /**
     * لود یک VAST tag
     */
    fun loadAd(adTagUrl: String) {
        DebugManager.printLog("ImaPlayerManager: Loading ad from URL: $adTagUrl")

        val adUri = Uri.parse(adTagUrl)
        // The ad tag is placed in the ads configuration, which makes the IMA loader request ads
        // from adUri around the fixed content item.
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse("https://storage.googleapis.com/interactive-media-ads/media/android/quickstart/placeholder.mp4"))
            .setAdsConfiguration(
                MediaItem.AdsConfiguration.Builder(adUri).build()
            )
            .build()

        player?.setMediaItem(mediaItem)
        player?.prepare()
        // Preparing starts buffering and the ad request without starting playback; resume starts
        // it.
        player?.playWhenReady = false
    }

    /**
     * شروع پخش
     */
    fun resume() {
        player?.playWhenReady = true
        player?.play()
    }

    /**
     * توقف
     */
    fun pause() {
        player?.playWhenReady = false
        player?.pause()
    }

    /**
     * آزادسازی منابع
     */
    fun destroy() {
        // Player and loader are unlinked before release, and the fields are then cleared so that
        // initializePlayer can build a fresh set.
        adsLoader?.setPlayer(null)
        playerView?.player = null

        player?.release()
        adsLoader?.release()

        player = null
        adsLoader = null
        playerView = null
    }
}
