/*
 * Shows a banner ad in Compose by wrapping a remembered FrameLayout in AndroidView and handing
 * that layout to EMAManager to fill. Loading runs inside a DisposableEffect, so each new
 * lifecycleOwner or zoneId first disposes the previous banner, then loads again into the same
 * container.
 */
package net.lordevan.mobile.ads.compose

import android.content.Context
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import net.lordevan.mobile.ads.managers.EMAManager

@Composable
fun EmpowerBannerAd(
    modifier: Modifier = Modifier,
    zoneId: String,
    context: Context,
    lifecycleOwner: LifecycleOwner
) {
    // Reklamın yükleneceği FrameLayout, context değişmedikçe korunur
    val adContainerView = remember(context) { FrameLayout(context) }

    // Jetpack Compose <--> Android View köprüsü
    AndroidView(
        factory = { adContainerView },
        modifier = modifier
    )

    // lifecycle ya da zoneId değiştiğinde reklamı manager(EMAManager) üzerinden tetikle.
    DisposableEffect(lifecycleOwner, zoneId) {

        EMAManager.loadBannerAd(
            lifecycleOwner = lifecycleOwner,
            zoneId = zoneId,
            targetViewGroup = adContainerView
        )

        // destroy
        onDispose {
            // Runs when the composable leaves or a key changes; the banner to destroy is named by
            // the owner's hash code together with zoneId.
            EMAManager.onDescriptorDestroy(lifecycleOwner.hashCode(), zoneId)
        }
    }
}
