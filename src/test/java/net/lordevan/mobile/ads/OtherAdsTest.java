/*
 * Robolectric tests of the full-screen ad managers, the app-open manager and a plain AdModel, run
 * against the test ad server at the ema.server URL. Each interstitial or rewarded zone is built
 * from one JSON with three unit codes, and the tests expect none of them to fill. The status
 * callbacks gathered in statuses therefore show INITIALIZING for each unit and then FAILED. The
 * skipped flag records whether a show call ended in the skip callback. Private callback factories
 * are invoked by reflection to drive an ad's show, dismiss and reward steps by hand.
 */
package net.lordevan.mobile.ads;

import static android.os.Looper.getMainLooper;
import static com.sylavan.sozluk.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxRewardedAdListener;
import com.google.android.gms.ads.FullScreenContentCallback;

import com.sylavan.sozluk.TestServers;

import net.lordevan.mobile.ads.helpers.EMASettings;
import net.lordevan.mobile.ads.managers.InterstitialZoneManager;
import net.lordevan.mobile.ads.managers.RewardedZoneManager;
import net.lordevan.mobile.ads.managers.ad.AdStatusListener;
import net.lordevan.mobile.ads.managers.ad.AppOpenAdManager;
import net.lordevan.mobile.ads.managers.ad.AppOpenEventListener;
import net.lordevan.mobile.ads.managers.ad.EmpowerInterstitialManager;
import net.lordevan.mobile.ads.managers.ad.EmpowerRewardedManager;
import net.lordevan.mobile.ads.miscellaneous.AdStatus;
import net.lordevan.mobile.ads.models.AdModel;
import net.lordevan.mobile.ads.models.programmatic.AppOpen;
import net.lordevan.mobile.ads.models.programmatic.EmpowerInterstitialModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class OtherAdsTest {
    AppCompatActivity activity;
    /**
     * Counted by failed(). With three codes per zone, three FAILED entries mean every unit has
     * failed once.
     */
    final List<AdStatus> statuses = Collections.synchronizedList(new ArrayList<>());
    boolean skipped;

    @Before
    public void start() throws Exception {
        TestServers.start();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        EMASettings.INSTANCE.setApplication(activity.getApplication());
    }

    /**
     * Order matters: tests pick unit 0, an AdMob-style code, and unit 2, the AppLovin code with an
     * Amazon slot after the @.
     */
    static EmpowerInterstitialModel zone(String zoneId) throws Exception {
        return new EmpowerInterstitialModel(new JSONObject().put("type", "interstitial")
                .put("codes", new JSONArray().put("ca-app-pub-1/2").put("/6499/example/interstitial").put("max-unit@amazon-slot")), zoneId);
    }

    long failed() {
        return statuses.stream().filter(status -> status == AdStatus.FAILED).count();
    }

    @Test
    public void anInterstitialZoneWithoutFillFailsAndShowsNothing() throws Exception {
        InterstitialZoneManager manager = new InterstitialZoneManager(zone("interstitial"), new AdStatusListener() {
            @Override
            public void empowerInterstitialStatusChanged(AdStatus adStatus) {
                statuses.add(adStatus);
            }
        });
        manager.loadInterstitials();
        waitFor(() -> failed() == 3);
        // Each of the three units first reports INITIALIZING, ahead of any failure.
        assertEquals(Collections.nCopies(3, AdStatus.INITIALIZING), statuses.subList(0, 3));

        // With nothing loaded, the skip callback runs before showInterstitial returns, so skipped
        // is already set.
        manager.showInterstitial(activity, () -> {
            skipped = true;
            return Unit.INSTANCE;
        });
        assertTrue(skipped);
    }

    @Test
    public void aRewardedZoneWithoutFillSkipsAndLoadsAgain() throws Exception {
        RewardedZoneManager manager = new RewardedZoneManager(zone("rewarded"), new AdStatusListener() {
            @Override
            public void rewardedStatusChanged(EmpowerRewardedManager rewarded) {
                statuses.add(rewarded.getStatus());
            }
        });
        manager.loadRewardAds();
        waitFor(() -> failed() == 3);

        manager.showRewarded(activity, () -> {
            skipped = true;
            return Unit.INSTANCE;
        });
        assertTrue(skipped);
        // Three more failures after the skip mean all three units were loaded again.
        waitFor(() -> failed() == 6);
    }

    @Test
    public void adsThatAnswerWhileTheAppIsInTheBackgroundCanLoadAgain() throws Exception {
        EmpowerInterstitialModel model = zone("background");
        AdStatusListener listener = new AdStatusListener() {
            @Override
            public void empowerInterstitialStatusChanged(AdStatus adStatus) {
                statuses.add(adStatus);
            }

            @Override
            public void rewardedStatusChanged(EmpowerRewardedManager rewarded) {
                statuses.add(rewarded.getStatus());
            }
        };
        // Both managers use unit 0 and the same listener, so their statuses land in one list.
        EmpowerInterstitialManager interstitial = new EmpowerInterstitialManager(model, model.getAdUnits().get(0), listener);
        EmpowerRewardedManager rewarded = new EmpowerRewardedManager(model, model.getAdUnits().get(0), listener);
        interstitial.loadInterstitial();
        rewarded.loadRewarded();
        // The first loads are answered while the app is flagged as in the background, and the
        // expected list holds no status for those answers. It holds only four INITIALIZING, two
        // per manager, then the two FAILED from the loads made back in the foreground.
        EMASettings.INSTANCE.setAppInBackground(true);
        shadowOf(getMainLooper()).idle();
        EMASettings.INSTANCE.setAppInBackground(false);

        interstitial.loadInterstitial();
        rewarded.loadRewarded();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(AdStatus.INITIALIZING, AdStatus.INITIALIZING, AdStatus.INITIALIZING,
                AdStatus.INITIALIZING, AdStatus.FAILED, AdStatus.FAILED), statuses);
    }

    static Object call(Object owner, String method) throws Exception {
        // Invokes a no-argument method declared on the owner's own class, private ones included.
        // getDeclaredMethod does not look in superclasses.
        Method declared = owner.getClass().getDeclaredMethod(method);
        declared.setAccessible(true);
        return declared.invoke(owner);
    }

    @Test
    public void aRewardedViewIsSkippedOnlyWhenItEarnedNoReward() throws Exception {
        EmpowerInterstitialModel model = zone("reward");
        EmpowerRewardedManager admob = new EmpowerRewardedManager(model, model.getAdUnits().get(0), null);
        // Showing does not call the skip callback here. Only dismissing the full-screen ad without
        // a reward does, which leaves the status SKIPPED.
        admob.show(activity, () -> {
            skipped = true;
            return Unit.INSTANCE;
        });
        FullScreenContentCallback screen = (FullScreenContentCallback) call(admob, "createAdMobFullScreenContentCallback");
        screen.onAdShowedFullScreenContent();
        assertFalse(skipped);
        screen.onAdDismissedFullScreenContent();
        assertTrue(skipped);
        assertEquals(AdStatus.SKIPPED, admob.getStatus());

        skipped = false;
        EmpowerRewardedManager appLovin = new EmpowerRewardedManager(model, model.getAdUnits().get(2), null);
        appLovin.show(activity, () -> {
            skipped = true;
            return Unit.INSTANCE;
        });
        MaxRewardedAdListener max = (MaxRewardedAdListener) call(appLovin, "createAppLovinListener");
        MaxAd ad = () -> "max-unit";
        // With a reward earned before the ad is hidden, the skip callback does not run and the
        // status becomes REWARDED.
        max.onUserRewarded(ad, () -> 1);
        max.onAdHidden(ad);
        assertFalse(skipped);
        assertEquals(AdStatus.REWARDED, appLovin.getStatus());
    }

    @Test
    public void anAppOpenAdWithoutFillReportsItAndLoadsAgainOnShow() throws Exception {
        List<String> events = new ArrayList<>();
        AppOpenAdManager manager = new AppOpenAdManager(activity, new AppOpen(new JSONObject(), "open"));
        manager.setAppOpenEventListener(new AppOpenEventListener() {
            @Override
            public void onAdFailedToLoad() {
                events.add("failed");
            }
        });
        // No load is called: idling after construction is enough to produce one failure, and the
        // listener set before idling still receives it. showAdIfAvailable with no ad loads again
        // and fails a second time.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("failed"), events);
        manager.showAdIfAvailable(activity);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("failed", "failed"), events);
    }

    @Test
    public void anAdModelSendsItsEventUrls() throws Exception {
        String server = System.getProperty("ema.server");
        AdModel model = new AdModel(new JSONObject().put("type", "preroll").put("adview", server + "event/adview?z=model")
                .put("view", server + "event/view?z=model").put("click", server + "event/click?z=model"), "model");
        model.sendAdView();
        model.sendViewEvent();
        model.sendClickEvent();
        // Only the click, sent last, is waited for. The adview and view events, sent first, are
        // then expected to be logged once each.
        waitFor(() -> AdServerEvents.count("click?z=model") == 1);
        assertEquals(1, AdServerEvents.count("adview?z=model"));
        assertEquals(1, AdServerEvents.count("view?z=model"));
    }
}
