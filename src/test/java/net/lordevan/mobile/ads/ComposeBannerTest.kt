/*
 * Checks the EmpowerBannerAd composable inside a ComposeView. It must create one zone for the
 * activity that EMAManager tracks, found through bannerPages. The banner's WebView must end up
 * nested inside the ComposeView. Disposing the composition must remove that zone again.
 */
package net.lordevan.mobile.ads

import android.os.Looper.getMainLooper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import com.sylavan.sozluk.TestServers
import com.sylavan.sozluk.TestServers.waitFor
import net.lordevan.mobile.ads.BannerZoneTest.bannerPages
import net.lordevan.mobile.ads.BannerZoneTest.reportLoaded
import net.lordevan.mobile.ads.compose.EmpowerBannerAd
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ComposeBannerTest {

    @Before
    fun start() = TestServers.start()

    @Test
    fun theComposableShowsTheZonesBannerUntilItsCompositionIsDisposed() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val content = ComposeView(activity)
        activity.setContentView(content)
        content.setContent { EmpowerBannerAd(zoneId = "153316", context = activity, lifecycleOwner = activity) }
        waitFor { bannerPages(activity).size == 1 }
        val page = bannerPages(activity)[0]
        reportLoaded(page)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))

        val container = page.parent as FrameLayout
        var ancestor = container.parent
        // Walks up the parents until it reaches the ComposeView or runs out. A banner placed
        // anywhere else ends at null, and the assertion fails.
        while (ancestor !== content && ancestor != null) ancestor = ancestor.parent
        assertSame(content, ancestor)

        // The check runs without idling the looper, so the zone must be removed during disposal
        // itself.
        content.disposeComposition()
        assertTrue(bannerPages(activity).isEmpty())
    }
}
