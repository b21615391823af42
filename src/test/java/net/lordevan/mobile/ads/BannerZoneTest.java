/*
 * Robolectric tests of banner ad zones, run against the test ad server whose base URL is the
 * ema.server system property. Some tests open HistoryActivity or FavoriteActivity and find the
 * banners that EMAManager holds for them. Others build an EmpowerZoneManager directly from a JSON
 * zone and a FrameLayout. Private state is read by reflection, from EMAManager's zones map down to
 * each unit's WebView. With no browser engine running, a test reports each page as finished
 * itself, then advances the paused main looper so delayed display steps run before it checks the
 * container.
 */
package net.lordevan.mobile.ads;

import static android.os.Looper.getMainLooper;
import static com.sylavan.sozluk.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sylavan.sozluk.FavoriteActivity;
import com.sylavan.sozluk.HistoryActivity;
import com.sylavan.sozluk.R;
import com.sylavan.sozluk.TestServers;

import net.lordevan.mobile.ads.helpers.EMASettings;
import net.lordevan.mobile.ads.managers.EMAManager;
import net.lordevan.mobile.ads.managers.EmpowerZoneManager;
import net.lordevan.mobile.ads.models.programmatic.EmpowerBannerAdModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BannerZoneTest {

    @Before
    public void start() throws Exception {
        TestServers.start();
    }

    /**
     * Reads a private field declared on the owner's own class. getDeclaredField skips
     * superclasses, so an inherited or renamed field throws NoSuchFieldException and fails the
     * test.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The banner pages that EMAManager's zones of this owner are loading. */
    static List<WebView> bannerPages(Activity owner) throws Exception {
        List<WebView> pages = new ArrayList<>();
        // Zone keys begin with the owning activity's hashCode and a colon. For hashCode 4211, a
        // key "4211:..." is kept and "42110:..." is not. An owner with no zones gives an empty
        // list.
        for (Map.Entry<?, ?> zone : ((Map<?, ?>) field(EMAManager.INSTANCE, "zones")).entrySet()) {
            if (zone.getKey().toString().startsWith(owner.hashCode() + ":")) {
                for (Object banner : ((Map<?, ?>) field(zone.getValue(), "loadedBannerAds")).values()) {
                    pages.add((WebView) field(banner, "empowerVirgulView"));
                }
            }
        }
        return pages;
    }

    /** No browser engine runs here: a page reports its load as the engine would. */
    static void reportLoaded(WebView page) {
        // Passes the page's last loaded URL to the WebViewClient that the banner code installed,
        // on the calling thread, so the zone's page-finished handling starts at once.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void historyShowsTheZonesBannersInBothPlacements() throws Exception {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // The lambda cannot throw checked exceptions, so reflection failures are rethrown
        // unchecked. The wait ends once two pages exist, one for each placement checked below.
        waitFor(() -> {
            try {
                return bannerPages(history).size() == 2;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        for (WebView page : bannerPages(history)) {
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(System.getProperty("ema.server") + "page/"));
            reportLoaded(page);
        }
        // Advances the main looper's clock by five seconds, running every task posted with a delay
        // up to then, so both banners can be placed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));

        for (int placement : new int[]{R.id.mastheadBanner, R.id.stickyBanner}) {
            ViewGroup banner = history.findViewById(placement);
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertEquals(1, banner.getChildCount());
            assertTrue(banner.getChildAt(0) instanceof WebView);
        }
    }

    @Test
    public void favouritesLoadNoZoneWhileAdsAreOff() throws Exception {
        // commit() writes synchronously, so the ads-off setting is stored before the activity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ADS_SHOW_PREF_KEY", false).commit();
        FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        // Six seconds of looper time lets any delayed zone loading run, so the empty result is not
        // merely a check made too early.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(bannerPages(favourites).isEmpty());
        assertEquals(0, ((ViewGroup) favourites.findViewById(R.id.mastheadBanner)).getChildCount());
        assertEquals(View.GONE, favourites.findViewById(R.id.cambly_webview).getVisibility());
    }

    @Test
    public void aZoneWhoseUnitsDontFillLoadsAgainAfterItsTimeout() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EMASettings.INSTANCE.setApplication(activity.getApplication());
        String server = System.getProperty("ema.server");
        // A DFP zone with one unit code and an adview URL on the test server; the test expects
        // that unit never to fill.
        JSONObject zone = new JSONObject().put("provider", "dfp").put("refresh", 30)
                .put("codes", new JSONArray().put("/6499/example/banner"))
                .put("adview", server + "event/adview?z=nofill");
        FrameLayout container = new FrameLayout(activity);
        EmpowerZoneManager manager = new EmpowerZoneManager(container, new EmpowerBannerAdModel(zone, "nofill"));
        manager.loadBanners();
        waitFor(() -> AdServerEvents.count("adview?z=nofill") == 1);

        // The first load sent one adview event. A second event after five seconds of looper time
        // shows the unfilled zone loaded again, and nothing was added to the container.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> AdServerEvents.count("adview?z=nofill") == 2);
        assertEquals(0, container.getChildCount());
        manager.destroy();
    }

    /** A zone of web-page banners, one unit for each code, loading into its own container. */
    static EmpowerZoneManager pageZone(FrameLayout container, String... codes) throws Exception {
        EMASettings.INSTANCE.setApplication(RuntimeEnvironment.getApplication());
        JSONObject zone = new JSONObject().put("provider", "virgul").put("refresh", 30)
                .put("codes", new JSONArray(codes)).put("url", System.getProperty("ema.server") + "page/z");
        EmpowerZoneManager manager = new EmpowerZoneManager(container, new EmpowerBannerAdModel(zone, "z"));
        // Callers read each unit's page right after this returns, so loadBanners must have put one
        // entry per code into loadedBannerAds by then.
        manager.loadBanners();
        return manager;
    }

    static WebView page(EmpowerZoneManager zone, String code) throws Exception {
        // A code with no entry in loadedBannerAds gives null, and field() then throws
        // NullPointerException on it.
        return (WebView) field(((Map<?, ?>) field(zone, "loadedBannerAds")).get(code), "empowerVirgulView");
    }

    static WebResourceRequest request(boolean forMainFrame) {
        // A minimal request for the zone's page URL. forMainFrame true marks an error on the page
        // itself; false marks one on a sub-resource such as an image.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(System.getProperty("ema.server") + "page/z"); }
            public boolean isForMainFrame() { return forMainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void aZoneShowsItsFirstReadyBannerAndReleasesTheOthers() throws Exception {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        EmpowerZoneManager zone = pageZone(container, "first", "second");
        WebView first = page(zone, "first");
        WebView second = page(zone, "second");
        // First is reported before second, so it is the first ready banner and the only one shown,
        // while second's page is destroyed.
        reportLoaded(first);
        reportLoaded(second);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, container.getChildCount());
        assertSame(first, container.getChildAt(0));
        assertTrue(shadowOf(second).wasDestroyCalled());

        // Destroying the zone empties the container and destroys the shown page too, once the
        // looper runs.
        zone.destroy();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, container.getChildCount());
        assertTrue(shadowOf(first).wasDestroyCalled());
    }

    @Test
    public void aBannerFinishingWhileTheZoneIsHiddenOrTheAppInTheBackgroundIsShownLater() throws Exception {
        FrameLayout hidden = new FrameLayout(RuntimeEnvironment.getApplication());
        EmpowerZoneManager zone = pageZone(hidden, "banner");
        // Hiding the zone before the page finishes and showing it again afterwards delays the
        // finished banner, which appears once the looper runs.
        zone.adIsInvisible();
        WebView page = page(zone, "banner");
        reportLoaded(page);
        zone.adIsVisible();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertSame(page, hidden.getChildAt(0));
        zone.destroy();

        FrameLayout background = new FrameLayout(RuntimeEnvironment.getApplication());
        zone = pageZone(background, "banner");
        page = page(zone, "banner");
        // The background flag is set only while the page reports its load. It is cleared before
        // the checks because EMASettings is one shared object.
        EMASettings.INSTANCE.setAppInBackground(true);
        reportLoaded(page);
        EMASettings.INSTANCE.setAppInBackground(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertSame(page, background.getChildAt(0));
        zone.destroy();
    }

    @Test
    public void aBannerPageThatFailsIsNotShownButAFailedImageIsNoFailure() throws Exception {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        EmpowerZoneManager zone = pageZone(container, "banner");
        WebView page = page(zone, "banner");
        // A 404 for the main frame means the banner page itself failed, so nothing is shown even
        // after the page reports finished.
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, request(true), notFound);
        reportLoaded(page);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, container.getChildCount());

        // The unit's page is read again from loadedBannerAds. An error on a sub-resource, such as
        // an image, still lets that page be shown.
        page = page(zone, "banner");
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, request(false), notFound);
        reportLoaded(page);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertSame(page, container.getChildAt(0));
        zone.destroy();
    }

    @Test
    public void zoneCodesBecomeUnitsAndSizesFollowTheProvider() throws Exception {
        EMASettings.INSTANCE.setApplication(RuntimeEnvironment.getApplication());
        EmpowerBannerAdModel model = new EmpowerBannerAdModel(new JSONObject().put("provider", "dfp")
                .put("codes", new JSONArray().put("/1/banner").put("max-unit@amazon-slot").put("ca-app-pub-1/2"))
                .put("adSizes", new JSONArray().put("300x250").put("320x50")), "z");
        // The code "max-unit@amazon-slot" splits at the @ into the unit id and its Amazon slot. A
        // code without an @ has no slot, and the third code gets priority 2.
        assertEquals("max-unit", model.getAdUnits().get(1).getId());
        assertEquals("amazon-slot", model.getAdUnits().get(1).getAmazonAdSlot());
        assertEquals(null, model.getAdUnits().get(2).getAmazonAdSlot());
        assertEquals(2, model.getAdUnits().get(2).getPriority());
        // With sizes 300x250 and 320x50 listed, width and height come from the second entry: 320
        // and 50.
        assertEquals(320, model.getWidth());
        assertEquals(50, model.getHeight());
        assertEquals(2, model.getAdSizes().size());

        EmpowerBannerAdModel fullScreen = new EmpowerBannerAdModel(new JSONObject().put("provider", "virgul").put("adSize", "100x100"), "z");
        // A virgul zone takes the screen width in pixels, whatever its adSize says.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels, fullScreen.getWidth());
        assertSame(com.applovin.mediation.MaxAdFormat.MREC,
                new EmpowerBannerAdModel(new JSONObject().put("adSize", "300x250"), "z").getApplovinAdSize());
    }
}
