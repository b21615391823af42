/*
 * Plays a video banner inside a LinearLayout by giving an ExoPlayer a content video whose ad comes
 * from a VAST tag served through the IMA ads loader, and reports loaded, completed and failed
 * states to a listener. The caller sets context and activity and then calls initialize, which
 * builds the container and PlayerView at once and builds the ads loader and player on the UI
 * thread. A LOAD or PLAY error releases everything, advances vastIndex and rebuilds through
 * initialize with the next tag, so vastIndex is the state shared across rebuilds. onDestroy tears
 * down the same objects.
 */
package net.lordevan.mobile.ads.mediation.applovin.managers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.TypedValue
import android.widget.LinearLayout

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent

import kotlin.math.roundToInt

import net.lordevan.mobile.ads.mediation.applovin.interfaces.IMAAdsStatusListener
import net.lordevan.mobile.ads.mediation.applovin.models.AdStatus
import net.lordevan.mobile.ads.mediation.applovin.models.EmpowerBannerAdModel

/**
 * The model supplies the content video URL, the VAST tag list, volume, size and the showVideo flag
 * that decides which event counts as completion.
 */
@SuppressLint("UnsafeOptInUsageError", "ViewConstructor")
class VideoBannerManager(var empowerBannerAdModel: EmpowerBannerAdModel) {

    /// Properties area
    var playerView: PlayerView? = null
    var context: Context? = null

    /**
     * Converts dp to px with the system display density, rounding to nearest; at density 2.75, 50
     * becomes 137.5 and then 138.
     */
    fun Int.getDp(): Int {
        return (this * Resources.getSystem().displayMetrics.density).roundToInt()
    }

    fun Float.getDp(): Int {
        return (this * Resources.getSystem().displayMetrics.density).roundToInt()
    }
    var activity: Activity? = null

    /**
     * Receives LOADED and COMPLETED through onAdEvent, and FAILED through onAdErrorEvent once
     * every VAST tag has failed.
     */
    internal var adListener: IMAAdsStatusListener? = null
    var videoBannerContainer: LinearLayout? = null

    var player: ExoPlayer? = null
    private var adsLoader: ImaAdsLoader? = null

    /**
     * Index into empowerBannerAdModel.vasts of the tag in use; releasePlayer leaves it alone, so a
     * rebuild picks the next tag.
     */
    private var vastIndex = 0

    /**
     * context must be set because it is dereferenced with !!; if activity is null the UI-thread
     * block never runs, so the container and PlayerView exist but no player is built. Each call
     * makes a new videoBannerContainer, which this class does not attach anywhere.
     */
    internal fun initialize() {
        videoBannerContainer = LinearLayout(context!!)
        videoBannerContainer!!.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        playerView = PlayerView(context!!)
        playerView!!.hideController()
        playerView!!.controllerHideOnTouch = false
        videoBannerContainer!!.addView(playerView)

        val bannerWidthPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.empowerBannerAdModel.width.toFloat(),
            this.activity?.resources?.displayMetrics
        )

        val bannerHeightPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.empowerBannerAdModel.height.toFloat(),
            this.activity?.resources?.displayMetrics
        )

        activity?.runOnUiThread {

            adsLoader = ImaAdsLoader.Builder(activity!!)
                .setAdEventListener { adEvent ->
                    when(adEvent.type){
                        AdEvent.AdEventType.LOADED->{
                            DebugManager.printLog("Empower banner video loaded.")
                            // vastIndex keeps pointing at the loaded tag, so a later PLAY error
                            // moves on to the next tag, and FAILED follows the last one.
                            adListener?.onAdEvent(AdEvent.AdEventType.LOADED)
                        }
                        AdEvent.AdEventType.STARTED ->{

                            DebugManager.printLog("Empower banner video started.")

                            // Handler() binds to the looper of the thread running this callback;
                            // the delayed log prints 0 when the container has no parent, since
                            // hashCode on a null Any? returns 0.
                            Handler().postDelayed({
                                DebugManager.printLog("VideoBanner container parent: ${videoBannerContainer?.parent.hashCode() ?: 0}")
                            },3000)
                        }

                        // With showVideo false the ad alone is the banner, so its skip or
                        // completion is forwarded; with showVideo true completion comes from the
                        // player listener instead.
                        AdEvent.AdEventType.SKIPPED,AdEvent.AdEventType.COMPLETED -> {
                            if (!this.empowerBannerAdModel.showVideo) {
                                adListener?.onAdEvent(adEvent.type)
                            }
                        }

                        else -> {

                        }
                    }

                }
                .setAdErrorListener {
                        adErrorEvent->
                    // On failure, move on to the next VAST tag until all have been tried
                    when(adErrorEvent.error.errorType){
                        AdError.AdErrorType.LOAD -> {
                            DebugManager.printLog("Empower banner video failed to load: "+adErrorEvent.error)

                            // With three tags, a LOAD error on tag 0 sets vastIndex to 1 and
                            // rebuilds, while an error on tag 2 sets it to 3, equal to the size,
                            // so FAILED is reported and nothing is rebuilt.
                            vastIndex=vastIndex.plus(1)

                            // Releasing must come before initialize, which overwrites player,
                            // adsLoader and playerView without freeing the old ones.
                            releasePlayer()

                            if(vastIndex==empowerBannerAdModel.vasts.size)
                                adListener?.onAdErrorEvent(AdStatus.FAILED)
                            else
                                initialize()


                        }

                        AdError.AdErrorType.PLAY->{
                            vastIndex=vastIndex.plus(1)

                            releasePlayer()

                            if(vastIndex==empowerBannerAdModel.vasts.size)
                                adListener?.onAdErrorEvent(AdStatus.FAILED)
                            else
                                initialize()
                        }
                    }

                }
                .build()

            // The lambdas below read adsLoader and videoBannerContainer when the factory asks for
            // them, giving the media source the IMA loader and the view where ad UI is drawn.
            val dataSourceFactory = DefaultDataSource.Factory(context!!)
            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
                .setLocalAdInsertionComponents({ adsLoader },
                    { videoBannerContainer })

            player = ExoPlayer.Builder(context!!)
                .setMediaSourceFactory(mediaSourceFactory)
                .build()

            if(player!=null) {
                player!!.volume = this.empowerBannerAdModel.volume.toFloat()
                adsLoader?.setPlayer(player)
                playerView!!.player = player
                player!!.addListener(object : Player.Listener{
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        super.onPlaybackStateChanged(playbackState)
                        // STATE_ENDED is reached once the content video finishes, which is the
                        // completion signal when showVideo is true.
                        if(playbackState== Player.STATE_ENDED&&empowerBannerAdModel.showVideo){
                            adListener?.onAdEvent(AdEvent.AdEventType.COMPLETED)
                        }
                    }
                })
                val contentUri = Uri.parse(empowerBannerAdModel.video)


                val mediaItems: MediaItem.Builder

                // With no tags, or an index past the end, no media item is set, so nothing plays
                // and no event reaches adListener.
                if (empowerBannerAdModel.vasts.isNotEmpty()&&empowerBannerAdModel.vasts.size > vastIndex) {
                    val adUri =
                        Uri.parse(empowerBannerAdModel.vasts[vastIndex].vast)

                    // The ad tag rides on the content item as its AdsConfiguration, so the IMA
                    // loader requests and plays the ad around the content video.
                    mediaItems = MediaItem.Builder()
                        .setUri(contentUri)
                        .setAdsConfiguration(
                            MediaItem.AdsConfiguration.Builder(adUri).build()
                        )

                    player!!.setMediaItem(mediaItems.build())


                    player!!.prepare()

                    player!!.playWhenReady = true

                }

            }

        }
    }

    /**
     * initialize must have run first, since the container is dereferenced with !!. The player is
     * detached from the view and the ads loader before it is released, and the fields are nulled
     * so the next initialize starts fresh.
     */
    private fun releasePlayer(){
        videoBannerContainer!!.removeAllViews()
        playerView?.player = null
        adsLoader?.release()
        adsLoader?.setPlayer(null)
        player?.release()

        player = null
        adsLoader = null
        playerView = null
    }
    /// Life cycle area
    fun onResume() {
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
        }
    }

    fun onPause() {
        if (Util.SDK_INT < Build.VERSION_CODES.N) {
        }
    }

    fun onStop() {
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
        }
    }

    fun onDestroy() {
        // Tears down the same objects an error does, without changing vastIndex.
        releasePlayer()
    }
}
